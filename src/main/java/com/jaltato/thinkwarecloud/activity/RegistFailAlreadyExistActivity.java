package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;

/**
 * Tells that the dashcam with the uuid of the intent is registered to another account already
 * (blackbox.create answered 330).
 */
public class RegistFailAlreadyExistActivity extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.regist_fail_title, R.string.regist_fail_already_exist_message, R.string.btn_confirm);
        setSubText(getIntent().getStringExtra("uuid"));
    }
}
