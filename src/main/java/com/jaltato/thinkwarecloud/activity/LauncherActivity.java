/*
 * Runs the launch screen, which decides how the app reaches MainActivity. onCreate sets up shared
 * singletons, logging and a fallback device UUID, and keeps the call action from the starting
 * intent. Each onResume with all permissions granted either starts the dashcam connection path or
 * sends the server init request. Server replies come back through the content-list callbacks, and
 * device discovery and connection through the broadcast and Amba callbacks. Most paths end in
 * startMainActivity, which picks the extras for MainActivity from the notification extras and the
 * AmbaConnection state. Some paths go first through handleApInfo and createBlackbox, and
 * backPressed stops all further routing.
 */
package com.jaltato.thinkwarecloud.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultJsonListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.blackbox.BroadcastDeviceEntry;
import com.jaltato.thinkwarecloud.blackbox.BroadcastManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.listener.IBroadcastDeviceListener;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.InitEntry;
import com.jaltato.thinkwarecloud.network.entry.SignInEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxCreateWorker;
import com.jaltato.thinkwarecloud.network.worker.InitWorker;
import com.jaltato.thinkwarecloud.network.worker.SignInWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends BaseActivity implements IBroadcastDeviceListener, IContentListListener{
	private static final String logTag = "LauncherActivity";
	/**
	 * Both checkApAndConnect and searchBlackbox queue this message with a 1000 ms delay, so
	 * connectToClient runs one second later on the main looper.
	 */
	private final int MSG_CONNECT_CLIENT = 0;
	/**
	 * Passed as the timeout of each BroadcastManager search request.
	 */
	private long searchTimeout = 2000;
	/**
	 * A message with what equal to MSG_CONNECT_CLIENT (0) starts connectToClient. Returning false lets
	 * the Handler's own handleMessage run as well.
	 */
	Handler delayHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_CONNECT_CLIENT :
					connectToClient();
			}
			return false;
		}
	});
	private MessageDialog dialog = null;
	private boolean dialogShown = false;
	/**
	 * Once true, startMainActivity returns before launching anything, so late network or
	 * connection callbacks cannot reopen MainActivity after the user backed out.
	 */
	private boolean backPressed = false;

	/**
	 * Set in onCreate; the network and connection callbacks dereference it, so they rely on
	 * onCreate having run first.
	 */
	private RuntimeEnv runtimeEnv = null;

	// Send intent info
	public static final String INTENT_NOTIFICATION = "notification";
	/**
	 * Values carried in the INTENT_KEY_CALL extra. The two notification values come in with the
	 * launch intent, and the rest are sent to MainActivity to choose its first screen.
	 */
	public static final String INTENT_NOTIFICATION_VIDEO = "notification_video";
	public static final String INTENT_KEY_CALL = "call";
	public static final String INTENT_REMOTE_VIDEO_NAME = "remote_video_name";
	public static final String INTENT_REMOTE_VIDEO_URL = "remote_video_url";
	public static final String INTENT_REMOTE_VIDEO_BB_NICK_NAME = "remote_video_bb_nick_name";
	public static final String INTENT_REMOTE_VIDEO_TYPE = "remote_video_type";
	public static final String INTENT_DEVICE_REGI = "device_regi";
	public static final String INTENT_ACCEPT_TERMS = "accept_terms";
	public static final String INTENT_SELECT_HOTSPOT = "select_hotspot";
	public static final String INTENT_HOTSPOT_CONFIG = "hotspot_config";

	/**
	 * Holds null when the launch intent has no such extra; TextUtils.equals in startMainActivity
	 * accepts null, so such a launch falls through to state-based routing.
	 */
	private String callAction = "";
	private String uuid = "";

	private Handler handler = new Handler();
	private String pendingText = "";

	// Checks server reachability, retrying a limited number of times
	public class NetworkTask extends AsyncTask<Void, Void, String> {
		private final int maxRetries = 3;
		private int retryCount = 0;

		public NetworkTask() {
			super();
			retryCount = 0;
		}

		@Override
		protected String doInBackground(Void... voids) {
			String result = "";
			if (isServerReachable()) {
				result = "success";
			} else {
				result = "fail";
				// After a first failed lookup, retryCount becomes 1 and then 2, each followed by
				// another lookup; at 3 it is no longer below maxRetries, so the loop breaks with
				// "fail". A success at any lookup breaks at once with "success".
				do {
					retryCount++;
					if (maxRetries > retryCount) {
						if (isServerReachable()) {
							result = "success";
							break;
						}
					} else {
						break;
					}
				} while (true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			// The base task does nothing with its result; handleApInfo subclasses it to act on
			// "success" or "fail".
			super.onPostExecute(s);

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launcher);

		// Logger is initialised only after RuntimeEnv exists, because it takes its directory from
		// runtimeEnv; AmbaConnection.getInstance is called only to obtain the singleton early, and
		// its return value is discarded.
		AmbaFile.init(this);
		runtimeEnv = RuntimeEnv.getInstance(this);
		Logger.init(runtimeEnv.getLogDir());
		AmbaConnection.getInstance();
		FirmwareManager.getInstance().loadVersions(this);
		String androidID = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		Logger.d(logTag, "DEVICE ID = " + androidID);
		// ANDROID_ID is stored only when no device UUID is saved yet, so a UUID already in
		// RuntimeEnv is kept across launches.
		if (TextUtils.isEmpty(runtimeEnv.getDeviceUUID())) {
			runtimeEnv.setDeviceUUID(androidID);
		}


		// Read once here; startMainActivity forwards both values to MainActivity when the launch
		// came from a notification.
		callAction = this.getIntent().getStringExtra(INTENT_KEY_CALL);
		uuid = this.getIntent().getStringExtra("uuid");


		// Runs after setContentView so that the inflated views exist and receive the typeface.
		com.jaltato.thinkwarecloud.common.Util.applyTypefaceRecursive((ViewGroup)getWindow().getDecorView().getRootView(),
				RuntimeEnv.getInstance(this).getTypeface());

		com.jaltato.thinkwarecloud.common.Util.updateUIEvent();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Logger.v(logTag, "Screen dpi = " + metrics.densityDpi);

		try {
			// Only versionName is used from this PackageInfo; any failure is printed and onCreate
			// carries on.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			String version = packageInfo.versionName;
			Logger.v(logTag, "System SDK Version = " + Build.VERSION.SDK_INT);
			Logger.v(logTag, "APP version = " + version);
			Logger.v(logTag, "Build Number = LOCAL");
			Logger.v(logTag, "Build Revision = LOCAL");
			Logger.v(logTag, "Build Date = LOCAL");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception from sendGet is printed and swallowed, so the launch flow still continues.
		EmailUniqueRequestHelper emailHelper = new EmailUniqueRequestHelper();
		try {
			emailHelper.sendGet();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing a dialog that is still showing before destruction keeps its window from
		// outliving the activity.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The flag is set before super.onBackPressed, so any routing callback that arrives after
		// the activity closes sees it.
		backPressed = true;
		Logger.d(logTag, "BACK PRESSED");
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without every permission, onResume starts nothing here. Because && binds tighter than
		// ||, the condition reads "on the blackbox AP, or with neither mobile nor Wi-Fi". For
		// example, a phone on home Wi-Fi and not on the blackbox AP sends init. This runs on every
		// resume, including the return from Wi-Fi settings.
		if (Util.checkAllPermissionGranted()) {

			if(Util.isBlackboxApConnected() || !Util.isMobileConnected() && !Util.isWifiConnected()){
				checkApAndConnect();
			}else{
				requestInit();
			}
		}
	}

	@Override
	public void onAmbaStateChanged() {
		// Any of these three settled states routes onward; other states wait for the next change.
		Enums.AmbaConnectionState state = AmbaConnection.getInstance().getConnectionState();

		if(state == Enums.AmbaConnectionState.Connected || state == Enums.AmbaConnectionState.NotConnected || state == Enums.AmbaConnectionState.ClientConnected){
			startMainActivity();
		}
	}

	@Override
	public void onGeneralNotification(Enums.AmbaNotification notification) {
		if(notification == Enums.AmbaNotification.StartingConversation) {
		}
	}


	@Override
	public void onAddBlackboxList() {
		Logger.d("DEV1","[DEV1] onAddBlackboxList receive");

		// Only a search that has found exactly one device connects automatically; with zero or
		// several devices this callback does nothing.
		ArrayList<BroadcastDeviceEntry> blackboxList = BroadcastManager.getSingleton().deviceListArrayList;
		if(blackboxList.size() == 1) {
			connectToBlackbox(blackboxList.get(0).getValue(BroadcastDeviceEntry.BLACKBOX_IP_ADDRESS));
		}
	}

	@Override
	public void onSearchBlackboxStart() {
		Logger.d(logTag, "onSearchBlackboxStart receive");
	}

	@Override
	public void onSearchBlackboxFail() {
	}

	@Override
	public void onSearchBlackboxComplete() {
		Logger.d(logTag, "onSearchBlackboxComplete receive");

		ArrayList<BroadcastDeviceEntry> blackboxList = BroadcastManager.getSingleton().deviceListArrayList;
		// An empty result routes straight to MainActivity; a non-empty one waits for the
		// connection outcome through onAmbaStateChanged.
		if(blackboxList.size() == 0) {
			startMainActivity();
		}
	}

	private void showDisconnectionDialog(Enums.AmbaDisconnectionReason reason) {

		int textId = R.string.msg_wifi_no_connection_to_blackbox;


		switch (reason) {

			case WiFiNotEnabled:
				textId = R.string.msg_wifi_off;
				break;

			default:
				textId =  R.string.msg_wifi_no_connection_to_blackbox;
				break;
		}

		MessageDialog dialog = new MessageDialog(this);

		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
		dialog.setTitle(R.string.common_notice);
		dialog.setMainText(textId);
		dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setListener(new DialogBase.DialogListener() {
			@Override
			public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
				if (buttonIndex == DialogBase.ButtonIndex.BUTTON_2) {
					startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 45067);
				} else {
					startMainActivity();
				}
				return true;
			}
		});

		dialog.show();
	}

	private void connectToBlackbox(String ip) {
		AmbaConnection connection = AmbaConnection.getInstance();

		// When a connection is already up, it routes at once. Otherwise the state is reset to
		// NotConnected before connecting, and the outcome arrives later through
		// onAmbaStateChanged.
		if(connection.getConnectionState() == Enums.AmbaConnectionState.Connected || connection.getConnectionState() == Enums.AmbaConnectionState.ClientConnected) {
			startMainActivity();
		}else {
			connection.setNotConnectState();
			connection.connect(this, ip);
		}
	}

	// Returns whether the server host name can be resolved
	private boolean isServerReachable() {
		boolean isConnected = false;
		try {
			// Only resolves the host name; no connection is opened, and the address is not used.
			InetAddress hostAddress = InetAddress.getByName(RequestHelper.getReachabilityHost("api.service.example"));
			isConnected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isConnected;
	}

	private void searchBlackbox() {
		if(com.jaltato.thinkwarecloud.common.Util.getWificheck(this)) {
			Message msg = delayHandler.obtainMessage(MSG_CONNECT_CLIENT);
			delayHandler.sendMessageDelayed(msg, 1000);
		} else {
			BroadcastManager.getSingleton().request(this, searchTimeout);
		}
	}

	private void checkApAndConnect() {
		// With the blackbox AP connected, the client connection starts after one second. With the
		// phone's own AP on, a broadcast search runs, and its results come back through
		// onAddBlackboxList or onSearchBlackboxComplete. Otherwise it routes straight to
		// MainActivity.
		if (Util.isBlackboxApConnected() == true) {
			Message msg = delayHandler.obtainMessage(MSG_CONNECT_CLIENT);
			delayHandler.sendMessageDelayed(msg, 1000);
		}else if ( Util.isApOn(this) == true) {
			BroadcastManager.getSingleton().request(this, searchTimeout);
		}else{
			startMainActivity();
		}
	}

	private void requestAccountGet() {
		// Like the other requestSgw calls here, the response is delivered to this activity's
		// IContentListListener methods through handler; onListCompleted has no branch for this
		// request's worker type.
		RequestHelper.requestSgw("account.get", String.format(getResources().getString(R.string.request_account_get), RequestHelper.getServerUrl()), null, this, null, handler);
	}

	private void requestInit() {
		RequestHelper.requestSgw("init", String.format(getResources().getString(R.string.request_init), RequestHelper.getServerUrl()), null, this, null, handler);
	}

	private void requestLanguageSet() {
		// Sends a one-field JSON body with key "lang" holding the current app language; the reply
		// takes no special branch in onListCompleted.
		String url = String.format(getResources().getString(R.string.request_account_lang_set), RequestHelper.getServerUrl());
		String language = com.jaltato.thinkwarecloud.common.Util.getLanguage();
		Map<String, String> body = new HashMap<>();
		
		try {
			
			body.put("lang", language);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		String bodyStr = JsonUtil.mapToJsonString(body);
		RequestHelper.requestSgw("account.lang.set", url, bodyStr, this, null, handler);
	}

	private void createBlackbox(ArrayList<BroadcastDeviceEntry> blackboxList) {
		String url = String.format(getResources().getString(R.string.request_blackbox_create), RequestHelper.getServerUrl());
		// Only the first entry is used, so blackboxList must not be empty or get(0) throws. Every
		// caller passes either the broadcast list or a one-entry list built from RuntimeEnv.
		String model = blackboxList.get(0).getValue(BroadcastDeviceEntry.BLACKBOX_MODEL);
		Map<String, String> body = new HashMap<>();
		// Taken from ModelFunction.get() for the current model, not from the broadcast entry.
		String communicationYn = ModelFunction.get().supportsCommunicationtype() ? "Y" : "N";

		try {
			body.put("uuid", blackboxList.get(0).getValue(BroadcastDeviceEntry.BLACKBOX_UUID));
			body.put("model", model);
			// The nickname is the model name Base64-encoded with the DEFAULT flags, which adds a
			// trailing newline; for example, model "AB" gives "QUI=\n".
			body.put("nickname", new String(Base64.encode(model.getBytes(), Base64.DEFAULT)));
			body.put("communicationYn", communicationYn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String bodyStr = JsonUtil.mapToJsonString(body);
		RequestHelper.requestSgw("blackbox.create", url, bodyStr, this, null, handler);
	}

	private void showUpgradeDialog(String message, boolean isForceUpdate) {
		final MessageDialog dialog = new MessageDialog(LauncherActivity.this);
		// For a forced update only the confirm button is shown, and any cancel finishes the
		// activity. For an optional update, "later" or a cancel resumes the launch through
		// checkApAndConnect. Either update button opens the APK URL resource for country code "cn"
		// or the store page for this package, then finishes.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(R.string.btn_confirm);
		dialog.setMainText(message);
		if (isForceUpdate) {
			dialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
			dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
			dialog.setListener(new DialogBase.DialogListener() {
				@Override
				public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
					if (buttonIndex == DialogBase.ButtonIndex.BUTTON_2) {

						String countryCode = Util.getCountryCode();
						Logger.d(logTag, "get coutryCode = " + countryCode);

						Intent intent = null;
						if (countryCode.equalsIgnoreCase("cn")) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.updated_china_apk_url)));
						} else {
							intent = new Intent(Intent.ACTION_VIEW);
							// These flags open the store page in a new task and clear any existing
							// copy of it from the stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setData(Uri.parse("market://details?id=" + getPackageName()));
						}

						startActivity(intent);
						finish();
					}
					return true;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		} else {
			dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.upgrade_dialog_later);
			dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.upgrade_dialog_update);
			dialog.setListener(new DialogBase.DialogListener() {
				@Override
				public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
					if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1) {
						checkApAndConnect();
					} else if (buttonIndex == DialogBase.ButtonIndex.BUTTON_2) {

						String countryCode = Util.getCountryCode();
						Logger.d(logTag, "get coutryCode = " + countryCode);

						Intent intent = null;
						if (countryCode.equalsIgnoreCase("cn")) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.updated_china_apk_url)));
						} else {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setData(Uri.parse("market://details?id=" + getPackageName()));
						}

						startActivity(intent);
						finish();
					}
					return true;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					checkApAndConnect();
				}
			});
		}
		dialog.show();
	}
	/**
	 * For every worker, resultCd is taken from the first header entry, and "000" means success.
	 * An init that fails goes on to MainActivity as a failed network does; the sign-in codes are
	 * only logged.
	 */
	@Override
	public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
		String code ="";
		if (worker instanceof InitWorker) {
			InitWorker initWorker = (InitWorker) worker;
			// Assumes the header list has at least one entry; get(0) throws on an empty header.
			code = initWorker.getHeaderInfo().get(0).getValue("resultCd");
			if(code.equals("000")) {
				ArrayList<InitEntry> bodyInfo = initWorker.getBodyInfo();
				String ver = bodyInfo.get(0).getValue("version");
				String key = bodyInfo.get(0).getValue("key");
				String salt = bodyInfo.get(0).getValue("salt");
				String isLeave = bodyInfo.get(0).getValue("accountLeaveYn");

				Log.d("CHECK", "check server ver"+ ver);
				runtimeEnv.setServerAppVersion(ver);
				runtimeEnv.setSeparatorKey(key);
				runtimeEnv.setEncryptionSalt(salt);

				// For an account marked as left, the logout preferences are cleared and the
				// version check is skipped; the launch continues directly to the connection step.
				if (!TextUtils.isEmpty(isLeave) && TextUtils.equals(isLeave, "Y")) {
					runtimeEnv.deleteLogoutPref();
					checkApAndConnect();
					return;
				}

				// Only the results "major" and "minor" show the upgrade dialog; any other result
				// continues the launch.
				String updateCheck = com.jaltato.thinkwarecloud.common.Util.versionAndUpgradeCheck(ver);

				if (updateCheck.equals("major")){
					showUpgradeDialog(getResources().getString(R.string.upgrade_dialog_major_message), true);
				} else if (updateCheck.equals("minor")) {
					showUpgradeDialog(getResources().getString(R.string.upgrade_dialog_minor_message), false);
				} else {
					checkApAndConnect();
				}
			}else if(code.equals("100")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_UNKNOWN_ERROR");
				startMainActivity();
			}else if(code.equals("110")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_NOT_VAILD_PARAM");
				startMainActivity();
			}else if(code.equals("120")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_NO_PERMISSION");
				startMainActivity();
			}else if(code.equals("130")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_TOKEN_EXPIRE");
				// Clearing the session before re-sending init means the next init reply comes back
				// to this method with no session; WebLogin is started at the same time.
				runtimeEnv.setSessionId("");
				requestInit();
				WebLogin.getInstance().login(this);
			}else {
				com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + code + "]");
				startMainActivity();
			}
		}else if (worker instanceof SignInWorker) {
			SignInWorker signInWorker = (SignInWorker) worker;
			code = signInWorker.getHeaderInfo().get(0).getValue("resultCd");
			if(code.equals("000")) {

				ArrayList<SignInEntry> bodyInfo = signInWorker.getBodyInfo();
				// "Y" turns geofence monitoring on and "N" turns it off; any other value leaves
				// the stored setting unchanged.
				if (TextUtils.equals(bodyInfo.get(0).getValue("geofenceYn"), "Y")) {
					runtimeEnv.setMonitoringGeofence(true);
				} else if (TextUtils.equals(bodyInfo.get(0).getValue("geofenceYn"), "N")) {
					runtimeEnv.setMonitoringGeofence(false);
				}

				// A successful sign-in is followed by the account.get request.
				requestAccountGet();
			}else if(code.equals("210")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nMEMBER_ACCOUNT_DUPLCATED");
			}else if(code.equals("100")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_UNKNOWN_ERROR");
			}else if(code.equals("110")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_NOT_VAILD_PARAM");
			}else if(code.equals("120")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_NO_PERMISSION");
			}else if(code.equals("130")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nNETWORK_TOKEN_EXPIRE");
			}else if(code.equals("260")) {
				Log.d("CHECK", "GET RESULT CODE = " + code+"\nMEMBER_ENCRYPTION_ERROR");
			}else {
				com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + code + "]");
			}

		}else if (worker instanceof BlackboxCreateWorker) {
			BlackboxCreateWorker blackboxCreateWorker = (BlackboxCreateWorker) worker;
			code = blackboxCreateWorker.getHeaderInfo().get(0).getValue("resultCd");
			// Both outcomes open MainActivity and finish; only the call extra differs, device_regi
			// on success and accept_terms otherwise. overridePendingTransition runs after finish
			// so the slide applies to this exit.
			if(code.equals("000")) {

				Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
				intent.putExtra(INTENT_KEY_CALL, INTENT_DEVICE_REGI);
				startActivity(intent);
				finish();
				overridePendingTransition(0, R.animator.slide_down_info);
			}else {
				Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
				intent.putExtra(INTENT_KEY_CALL, INTENT_ACCEPT_TERMS);
				startActivity(intent);
				finish();
				overridePendingTransition(0, R.animator.slide_down_info);
			}
		}
	}

	@Override
	public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onSessionExpired("+worker+", "+request+")");
	}

	@Override
	public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onListFailed("+worker+", "+request+")");
		// Only a failed init routes onward; failures of sign-in or blackbox creation are logged
		// and leave the screen where it is.
		if (worker instanceof InitWorker) {
			startMainActivity();
		}
	}

	@Override
	public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onParsingException("+worker+", "+request+")");
		// Unlike onNetworkBlock, a parsing error shows the toast without routing to MainActivity.
		com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onNetworkBlock("+worker+", "+request+")");
		com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
		startMainActivity();
	}

	@Override
	public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onNetworkFailed("+worker+", "+request+")");
		startMainActivity();
	}

	private void connectToClient() {
		AmbaConnection connection = AmbaConnection.getInstance();

		// An existing connection routes at once. Otherwise the model stored in RuntimeEnv decides
		// the target: an empty modelId leaves function null and uses the default connectClient.
		if(connection.getConnectionState() == Enums.AmbaConnectionState.Connected || connection.getConnectionState() == Enums.AmbaConnectionState.ClientConnected) {
			startMainActivity();
		}else {
			String modelId = RuntimeEnv.getInstance(this).getModelId();
			ModelFunction function = null;
			if (!TextUtils.isEmpty(modelId)) {
				function = ModelFunction.getModelFunction(Enums.parseModel(modelId));
			}
			// A fixed address is used only for a model that lacks mobile AP mode and supports the
			// communication type.
			if(function != null && function.unsupportsMobileApMode() && function.supportsCommunicationtype()) {
				connection.setNotConnectState();
				connection.connectClient(this, "192.168.225.10");
			}else{
				connection.setNotConnectState();
				connection.connectClient(this);
			}
		}
	}

	private void handleApInfo(final ArrayList<BroadcastDeviceEntry> blackboxList, final String mainActivityCall) {
		// The model function is fetched once, when handleApInfo is called, and the callback uses
		// that same instance.
		final ModelFunction function = ModelFunction.get();
		final AmbaConnection connection;
		connection = AmbaConnection.getInstance();
		connection.getBlackboxApInfo(new AmbaResultJsonListener() {
			@Override
			public void onResult(boolean bStatus, JSONObject result) {
				// The AP info reply is asynchronous and can arrive after the activity has
				// finished, in which case it is ignored.
				if (isFinishing()) {
					return;
				}

				String ssid = "";
				String password = "";
				String index = "";
				String phoneId = "";
				try {
					// Each getString throws JSONException at the first missing key, so fields read
					// later stay empty. For example, with no "INDEX", ssid and password are set but
					// index and phoneId stay "". The catch then opens MainActivity.
					ssid = result.getString("SSID");
					password = result.getString("PASSWORD");
					index = result.getString("INDEX");
					phoneId = result.getString("PHONE_ID");

					if (function.supportsCommunicationtype()) {
						String uuid = runtimeEnv.getDeviceUUID();
						if (!TextUtils.isEmpty(phoneId) && TextUtils.isEmpty(phoneId)) {
							return;
						} else {
							// Sends index, SSID, password and this phone's stored device UUID to
							// the blackbox. The listener ignores the result, and routing continues
							// in the finally block.
							connection.setPhoneId(new AmbaResultListener() {
								@Override
								public void onResult(boolean b) {

								}
							},index,ssid,password,uuid);
						}
					}
				} catch ( JSONException e) {
					e.printStackTrace();

					// Since PHONE_ID is read last, this branch is taken only when index was read.
					// For example, a reply missing only PHONE_ID still sends setPhoneId, while a
					// reply missing INDEX or an earlier key opens MainActivity.
					if (!TextUtils.isEmpty(index) || !TextUtils.isEmpty(phoneId)) {

						if (function.supportsCommunicationtype()) {
							String uuid = runtimeEnv.getDeviceUUID();
							if (!TextUtils.isEmpty(phoneId) && TextUtils.isEmpty(phoneId)) {
								return;
							} else {
								connection.setPhoneId(new AmbaResultListener() {
									@Override
									public void onResult(boolean b) {

									}
								},index,ssid,password,uuid);
							}
						}
					} else {
						Logger.d("DEV2==================","phoneid, index = null");
						// Carries the call value chosen by the caller, for example select_hotspot
						// or hotspot_config.
						Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
						intent.putExtra(INTENT_KEY_CALL, mainActivityCall);
						startActivity(intent);
						finish();
						return;
					}
				} finally {
					// This block runs after every path above, including the early returns in the
					// try and the catch; when the catch has already started MainActivity and
					// finished, it goes no further. A return from here ends the callback. When the
					// session id is empty, the user is routed to the accept-terms screen. When there
					// is a session but the model has no cloud function, nothing further happens here.
					if (isFinishing()) {
						return;
					}
					if (!TextUtils.isEmpty(runtimeEnv.getSessionId())) {
						if (com.jaltato.thinkwarecloud.common.Util.isSupportCloudFunctionModel(DashcamApplication.getContext(), connection.getModelName())) {
							NetworkTask networkTask = new NetworkTask() {
								// The result arrives here on the UI thread once doInBackground has
								// returned, which can take up to three host lookups. On "success",
								// createBlackbox sends the request and routing continues in
								// onListCompleted.
								@Override
								protected void onPostExecute(String taskResult) {
									if (isFinishing()) {
										return;
									}
									if ("success".equals(taskResult)) {
										createBlackbox(blackboxList);
										return;
									} else {
										Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
										intent.putExtra(INTENT_KEY_CALL, mainActivityCall);
										startActivity(intent);
										finish();
									}
								}
							};
							try {
								// execute runs doInBackground off the UI thread; any exception
								// while starting it is printed and no routing follows.
								networkTask.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
						intent.putExtra(INTENT_KEY_CALL, INTENT_ACCEPT_TERMS);
						startActivity(intent);
						finish();
					}
				}
			}
		});
	}

	private void startMainActivity() {
		AmbaConnection connection = AmbaConnection.getInstance();
		// The state and function are read before the backPressed check, but nothing is launched
		// when the user has backed out.
		Enums.AmbaConnectionState nowState = connection.getConnectionState();
		ModelFunction function = ModelFunction.get();

		Intent intent = new Intent(LauncherActivity.this, MainActivity.class);

		Logger.d("DEV1", "[DEV1] startMainActivity...................");

		if(backPressed) {
			return;
		}

		// check Notification intent
		if (TextUtils.equals(callAction, INTENT_NOTIFICATION)) {
			intent.putExtra(INTENT_KEY_CALL, callAction);
			intent.putExtra("uuid", uuid);
			startActivity(intent);
			finish();
			return;
		} else if(TextUtils.equals(callAction, INTENT_NOTIFICATION_VIDEO)) {
			String url = getIntent().getStringExtra(INTENT_REMOTE_VIDEO_URL);
			String videoName = getIntent().getStringExtra(INTENT_REMOTE_VIDEO_NAME);
			String nickname = getIntent().getStringExtra(INTENT_REMOTE_VIDEO_BB_NICK_NAME);
			String videoType = getIntent().getStringExtra(INTENT_REMOTE_VIDEO_TYPE);

			intent.putExtra(INTENT_KEY_CALL, callAction);
			intent.putExtra("uuid", uuid);
			intent.putExtra(INTENT_REMOTE_VIDEO_NAME, videoName);
			intent.putExtra(INTENT_REMOTE_VIDEO_URL, url);
			intent.putExtra(INTENT_REMOTE_VIDEO_BB_NICK_NAME, nickname);
			intent.putExtra(INTENT_REMOTE_VIDEO_TYPE, videoType);
			startActivity(intent);
			finish();
			return;
		}

		String mainActivityCall = "";
		// Connected: language is sent when any network is up, and the broadcast search is
		// cancelled. More than one found device selects select_hotspot. A cloud-capable model
		// hands routing to handleApInfo; otherwise it falls through to the launch at the end.
		if(nowState == Enums.AmbaConnectionState.Connected) {

			if (Util.isMobileConnected() || Util.isWifiConnected()) {
				requestLanguageSet();
			}

			BroadcastManager.getSingleton().cancel();
			ArrayList<BroadcastDeviceEntry> blackboxList = BroadcastManager.getSingleton().deviceListArrayList;
			if (blackboxList.size() > 1) {
				mainActivityCall = INTENT_SELECT_HOTSPOT;
			}
			if (com.jaltato.thinkwarecloud.common.Util.isSupportCloudFunctionModel(DashcamApplication.getContext(), connection.getModelName())) {
				handleApInfo(blackboxList, mainActivityCall);
				return;
			}
		}else if(nowState == Enums.AmbaConnectionState.NotConnected){

			if (Util.isMobileConnected() || Util.isWifiConnected()) {
				requestLanguageSet();
			}

			// NotConnected: MainActivity opens one second later without a call extra; the runnable
			// does not re-check backPressed.
			Handler launchHandler = new Handler();
			launchHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000);
			return;
		}else if(nowState == Enums.AmbaConnectionState.ClientConnected) {
			// ClientConnected: without broadcast results, a one-entry list is built from the
			// stored UUID and model, so createBlackbox has an entry to read.
			mainActivityCall = INTENT_HOTSPOT_CONFIG;
			if (function.supportsCommunicationtype()) {
				RuntimeEnv env = RuntimeEnv.getInstance(DashcamApplication.getContext());
				String blackboxUuid = env.getUUID();
				String model = env.getModelId();
				final ArrayList<BroadcastDeviceEntry> blackboxList = new ArrayList<>();
				BroadcastDeviceEntry entry = new BroadcastDeviceEntry();
				entry.setValue(BroadcastDeviceEntry.BLACKBOX_UUID, blackboxUuid);
				entry.setValue(BroadcastDeviceEntry.BLACKBOX_MODEL, model);
				blackboxList.add(entry);
				handleApInfo(blackboxList, INTENT_HOTSPOT_CONFIG);
				return;
			}
		}
		// Reached by a Connected non-cloud model (value "" or select_hotspot), a ClientConnected
		// model without communication type (hotspot_config), or any other state (value "").
		intent.putExtra(INTENT_KEY_CALL, mainActivityCall);
		startActivity(intent);
		finish();
	}
}
