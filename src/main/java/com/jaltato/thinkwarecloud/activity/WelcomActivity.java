package com.jaltato.thinkwarecloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaltato.thinkwarecloud.R;

/**
 * The starting point of connecting a dashcam: over its Wi-Fi or over the phone's hotspot, each
 * through the connection guide.
 */
public class WelcomActivity extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.welcome_title, R.string.welcome_message, R.string.main_wifi_connection);
        button2.setText(R.string.main_hotspot_connection);
        button2.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onButton(int button) {
        Intent intent = new Intent(this, GuideLineActivity.class);
        intent.putExtra(GuideLineActivity.INTENT_CALL_TYPE, button == 1 ? GuideLineActivity.INTENT_CALL_WIFI : GuideLineActivity.INTENT_CALL_HOTSPOT);
        startActivity(intent);
    }
}
