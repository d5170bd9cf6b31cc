package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;

/**
 * Password recovery, which the cloud offers on its sign-in page: the button opens that page.
 */
public class FindPassActivity extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.find_pass_title, R.string.find_pass_message, R.string.open_web_page);
    }

    @Override
    protected void onButton(int button) {
        WebLogin.getInstance().login(this);
    }
}
