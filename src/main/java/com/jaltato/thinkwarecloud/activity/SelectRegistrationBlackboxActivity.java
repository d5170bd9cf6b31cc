package com.jaltato.thinkwarecloud.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;

/**
 * Starts registering a dashcam to the account: Next opens the connection guide in its registration
 * mode, with the uuids of the dashcams registered already (intent_call_entry_data) that the guide
 * refuses.
 */
public class SelectRegistrationBlackboxActivity extends NoticeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotice(R.string.select_registration_title, R.string.select_registration_message, R.string.btn_next);
    }

    @Override
    protected void onButton(int button) {
        Intent intent = new Intent(this, GuideLineActivity.class);
        intent.putExtra(GuideLineActivity.INTENT_CALL_TYPE, GuideLineActivity.INTENT_CALL_REGIST_WIFI);
        intent.putExtra(GuideLineActivity.INTENT_CALL_ENTRY_DATA, getIntent().getStringArrayExtra(GuideLineActivity.INTENT_CALL_ENTRY_DATA));
        startActivity(intent);
    }
}
