package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;

/**
 * Asks the user to verify the e-mail address (sign.in answered 220).
 */
public class RequestEmailActivity extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.request_email_title, R.string.request_email_message, R.string.btn_confirm);
    }
}
