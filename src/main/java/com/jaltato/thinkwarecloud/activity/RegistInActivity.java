package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;

/**
 * Sign-up, which the cloud offers on its sign-in page: the button opens that page.
 */
public class RegistInActivity extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.regist_in_title, R.string.regist_in_message, R.string.open_web_page);
    }

    @Override
    protected void onButton(int button) {
        WebLogin.getInstance().login(this);
    }
}
