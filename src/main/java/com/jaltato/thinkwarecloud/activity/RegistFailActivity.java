package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;

/**
 * Tells that registering the dashcam failed (blackbox.create answered with an error).
 */
public class RegistFailActivity extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.regist_fail_title, R.string.regist_fail_message, R.string.btn_confirm);
    }
}
