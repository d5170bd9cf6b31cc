package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;

/**
 * A screen of a title, a message and up to two buttons (activity_notice), for the registration
 * results, the account pages and the welcome screen. The exit button closes it; a subclass sets
 * the texts in onCreate and acts in onButton.
 */
abstract class NoticeActivity extends BaseActivity implements View.OnClickListener {
    protected Button button;
    protected Button button2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        button = (Button) findViewById(R.id.notice_button);
        button2 = (Button) findViewById(R.id.notice_button2);
        button.setOnClickListener(this);
        button2.setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
    }

    protected void setNotice(int titleId, int messageId, int buttonTextId) {
        ((TextView) findViewById(R.id.notice_title)).setText(titleId);
        ((TextView) findViewById(R.id.notice_message)).setText(messageId);
        button.setText(buttonTextId);
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());
    }

    /** Shows a second line under the message. */
    protected void setSubText(String text) {
        TextView sub = (TextView) findViewById(R.id.notice_sub);
        sub.setText(text);
        sub.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.notice_button || v.getId() == R.id.notice_button2) {
            onButton(v.getId() == R.id.notice_button ? 1 : 2);
        }
        finish();
        overridePendingTransition(0, R.animator.slide_down_info);
    }

    /** Runs before the screen closes; button is 1 or 2. */
    protected void onButton(int button) {
    }
}
