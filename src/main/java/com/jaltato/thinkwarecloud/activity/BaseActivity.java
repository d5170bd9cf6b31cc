/*
 * Base for app activities: each instance registers a receiver that finishes it when the app-finish
 * action is broadcast, so one broadcast closes every live instance. The screen is kept on at
 * creation. Between onResume and onPause the activity listens to the shared AmbaConnection. Each
 * resume also opens PermissionActivity if any permission is missing.
 */
package com.jaltato.thinkwarecloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaConnectionListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.Util;

abstract public class BaseActivity extends FragmentActivity implements AmbaConnectionListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, one receiver per activity instance.
     */
    private FinishReceiver finishReceiver;

    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.jaltato.thinkwarecloud.ACTION_APPLICATION_FINISH")) {
                finish();
            }
        }
    }

	private static final String TAG = "BaseActivity";

	/**
	 * Null until the first onResume sets it to this activity. onPause and onDestroy remove the
	 * listener only when it is set.
	 */
	private AmbaConnectionListener listener = null;
	private AmbaConnection ambaConnection = null;

	@Override
	public void onGeneralNotification(Enums.AmbaNotification notification) {
		Logger.v(TAG, "Notification not handled: " + notification);
	}

	private void checkPermissions(){
		if(!Util.checkAllPermissionGranted()){
			Intent intent = new Intent(this, PermissionActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Keeps the screen-on flag while the connection is Connected or ClientConnected and clears it
	 * in any other state. It does nothing before onCreate has fetched the connection.
	 */
	public void checkWindowKeepScreenOn() {
		if (ambaConnection != null) {
			final Enums.AmbaConnectionState state = ambaConnection.getConnectionState();
			Logger.v(TAG, "AmbaConnectionState: " + state);
			if (state == Enums.AmbaConnectionState.Connected || state == Enums.AmbaConnectionState.ClientConnected) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	public void onAmbaStateChanged() {
		Logger.v(TAG, "onAmbaStateChanged = " + ambaConnection.getConnectionState().toString());
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Skips the slide-in animation for the launcher screen. The transition is set before
		// super.onCreate.
		if(!getClass().getName().contains("LauncherActivity")) {
			overridePendingTransition(R.animator.slide_left_info, 0);
		}

		super.onCreate(savedInstanceState);
		ambaConnection = AmbaConnection.getInstance();

		// Set unconditionally on creation; checkWindowKeepScreenOn can clear it later from the
		// connection state.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		IntentFilter filter = new IntentFilter();
		finishReceiver = new FinishReceiver();

		filter.addAction("com.jaltato.thinkwarecloud.ACTION_APPLICATION_FINISH");
		registerReceiver(finishReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(listener!=null){
			ambaConnection.removeListener(this);
		}

		unregisterReceiver(finishReceiver);
	}
	@Override
	protected void onPause() {
		if(listener!=null){
			ambaConnection.removeListener(this);
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registers again on every resume to match the removal in onPause. The permission check
		// also runs on every resume.
		listener = this;
		ambaConnection.addListener(listener);
		checkPermissions();
	}
}
