/*
 * Shows the registration-complete screen with the stored login email, the device name passed in,
 * and the runtime UUID. On creation it deletes that UUID's saved connection history and sets the
 * latest menu to 0. Leaving by exit, name change or back sends broadcasts chosen by two launch
 * extras: a map-fragment update when INTENT_KEY_MAPFRAGMENT_UPDATE is true, and the accept-terms
 * action unless INTENT_KEY_UNREGIST_DEVICE is true. Name change also broadcasts the move-menu
 * action.
 */
package com.jaltato.thinkwarecloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

import java.util.HashMap;

public class BlackboxRegiCompleteActivity extends BaseActivity implements View.OnClickListener{
	// extras
	public static final String INTENT_KEY_UNREGIST_DEVICE = "unregist_device";
	public static final String INTENT_KEY_MAPFRAGMENT_UPDATE = "mapfragmnet_update";
	public static final String INTENT_KEY_DEVICE_NAME = "device_name";
	
	// views
	private RelativeLayout exitLayout;
	private TextView emailView,deviceNameView,deviceUuidView;
	private Button nameChangeButton;
	
	// etc
	private RuntimeEnv runtimeEnv;	
	/**
	 * Both flags come from launch extras and default to false when absent.
	 */
	private boolean updateMapOnExit = false;
	private boolean unregistDevice = false;
	
	/**
	 * Deletes the saved connection history for the runtime UUID.
	 */
	private void deleteConnectionHistory(){
		ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).deleteConnectionHistory(runtimeEnv.getUUID());
	}
	
	/**
	 * Reads the email from the map returned by SecurityKeyGenerator. A null or empty device name
	 * is shown as an empty string.
	 */
	private void initViews(String deviceName){
		overridePendingTransition(R.animator.slide_up_info, 0);
		exitLayout = (RelativeLayout) findViewById(R.id.activity_blackbox_regi_complete_exit);
		exitLayout.setOnClickListener(this);
		emailView = (TextView) findViewById(R.id.activity_blackbox_regi_complete_email);
		deviceNameView = (TextView) findViewById(R.id.activity_blackbox_regi_complete_device);
		nameChangeButton = (Button) findViewById(R.id.activity_blackbox_regi_complete_blackbox_name_change);
		nameChangeButton.setOnClickListener(this);
		deviceUuidView = (TextView) findViewById(R.id.activity_blackbox_regi_complete_device_uuid);
		
		HashMap<String, String> loginDataMap = SecurityKeyGenerator.getInstance(this).getEmailAndPassword();
		emailView.setText(loginDataMap.get("email"));
		deviceNameView.setText(TextUtils.isEmpty(deviceName)?"":deviceName);
		deviceUuidView.setText(runtimeEnv.getUUID());
	}
	
	@Override
	public void onClick(View v) {
		// Exit and name change both finish with a slide-down animation after their broadcasts.
		// Clicks on any other view return without finishing.
		if(v==exitLayout){
			if(updateMapOnExit){
				sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_MAPFRAGMEN_UPDATE"));
			}
			if(!unregistDevice){
				sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS"));
			}
		}else if(v==nameChangeButton){
			sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_MOVE_MENU"));
			
			if(!unregistDevice){
				sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS"));
			}
		}else{
			return;
		}
		
		finish();
		overridePendingTransition(0, R.animator.slide_down_info);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blackbox_regi_complete);
		// Must be set before initViews and deleteConnectionHistory, which both read it.
		runtimeEnv = RuntimeEnv.getInstance(this);		
		Util.applyTypefaceRecursive((ViewGroup)getWindow().getDecorView().getRootView(),runtimeEnv.getTypeface());
		// The extras are read before initViews so the device name and flags are ready for display
		// and for the exit handlers.
		String deviceName = getIntent().getStringExtra(INTENT_KEY_DEVICE_NAME);
		updateMapOnExit = getIntent().getBooleanExtra(INTENT_KEY_MAPFRAGMENT_UPDATE, false);
		unregistDevice = getIntent().getBooleanExtra(INTENT_KEY_UNREGIST_DEVICE, false);
		
		initViews(deviceName);
		deleteConnectionHistory();
		
		runtimeEnv.setLatestMenu(0);
	}

	@Override
	public void onBackPressed() {
		if(updateMapOnExit){
			sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_MAPFRAGMEN_UPDATE"));
		}
		
		if(!unregistDevice){
			sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS"));
			// The slide-down transition is set only on the path that sends accept-terms, and
			// before super.onBackPressed finishes the activity.
			overridePendingTransition(0, R.animator.slide_down_info);
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
