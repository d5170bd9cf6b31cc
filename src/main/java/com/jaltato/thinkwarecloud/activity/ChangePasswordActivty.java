package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;

/**
 * Password change, which the cloud offers on its account page: the button opens that page.
 */
public class ChangePasswordActivty extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.change_password_title, R.string.change_password_message, R.string.open_web_page);
    }

    @Override
    protected void onButton(int button) {
        WebLogin.getInstance().account(this);
    }
}
