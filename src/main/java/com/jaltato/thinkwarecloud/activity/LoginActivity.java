/*
 * Takes an email and password, checks them on the device, and signs the user in with the server.
 * When RuntimeEnv has no separator key or encryption salt stored yet, it sends an init request
 * first. Server replies come back through the IContentListListener callbacks, where
 * onListCompleted picks a branch by worker type. A successful init leads to sign-in. A successful
 * sign-in stores the credentials and then either opens a screen chosen by the "call" extra or
 * reads the connected dashcam's info and asks the server to create a blackbox entry. The email and
 * password fields carry the typed values from the click handler to the later steps.
 */
package com.jaltato.thinkwarecloud.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultJsonListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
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
import com.jaltato.thinkwarecloud.util.AES128;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 로그인 액티비티
public class LoginActivity extends BaseActivity implements DialogInterface.OnCancelListener, IContentListListener {

	/**
	 * Set to this activity in onCreate and used as the context for the RuntimeEnv lookup and for
	 * the intent to BlackboxRegiCompleteActivity.
	 */
	private Context activityContext;

	//로그인 아이디, 비밀번호 입력 창
	private EditText emailInput, passwordInput;
	//로그인 버튼
	private Button loginButton;
	//비밀 번호 찾기 버튼
	private TextView findPasswordText;
	//회원 가입 버튼
	private Button registerButton;
	//뒤로 가기 버튼
	private RelativeLayout exitLayout;

	/**
	 * Set from the input fields on each login tap. Read again after an init reply, to retry
	 * sign-in, and after a successful sign-in, to store the credentials.
	 */
	private String email;
	private String password;

	/**
	 * Extra key read in onCreate into callType. The values below decide whether the register
	 * button shows and which screen a successful sign-in opens.
	 */
	public static final String INTENT_KEY_CALL = "call";
	public static final String INTENT_VALUE_SETTING = "setting";
	public static final String INTENT_VALUE_LOGIN = "login";
	public static final String INTENT_VALUE_MAIN = "main";
	public static final String INTENT_VALUE_WITHDRAWAL = "withdrawal";
	/**
	 * Set as the result only when callType is "main" and the flow ends through finishLoginFlow.
	 */
	public static final int RESULT_CODE_LOGIN_SUCCESS = 100;
	
	/**
	 * onCreate replaces this empty string with getStringExtra, so it is null when the intent has
	 * no "call" extra. Each later use checks it with a null test or TextUtils.isEmpty before
	 * comparing.
	 */
	private String callType = "";

	private String loginIdKey = "login_id";
	private String loginPasswordKey = "login_password";

	/**
	 * Shared connection singleton. After sign-in, its state decides whether the dashcam branch
	 * runs.
	 */
	private AmbaConnection ambaConnection;
	private RuntimeEnv runtimeEnv;

	private String guestValue = "guest";
	private String callingValue = "calling";
	/**
	 * Created with the activity on the main thread. It delays the listener wiring and is passed to
	 * each RequestHelper.requestSgw call.
	 */
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Keeps the soft keyboard hidden when the screen first opens, even though it holds input
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		activityContext = this;
		runtimeEnv = RuntimeEnv.getInstance(activityContext);
		ambaConnection = AmbaConnection.getInstance();
		// Must be read before initViews, which uses callType to choose the register button's
		// visibility.
		callType = getIntent().getStringExtra(INTENT_KEY_CALL);
		initViews();

		ViewGroup vGroup = (ViewGroup)getWindow().getDecorView().getRootView();
		// Runs after setContentView so the typeface reaches every view in the inflated tree.
		Util.applyTypefaceRecursive(vGroup, RuntimeEnv.getInstance(activityContext).getTypeface());
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog still open from a pending request so it is not left behind
		// when the activity goes away.
		ProgressDialogUtility.dismissProgressDialog();
		super.onDestroy();
	}

	private void initViews() {
		//애니메이션 효과 부여
		overridePendingTransition(R.animator.slide_up_info, 0);

		emailInput = (EditText) findViewById(R.id.login_id);
		passwordInput = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.login_btn);
		findPasswordText = (TextView) findViewById(R.id.find_password_text);
		registerButton = (Button) findViewById(R.id.regi_in_btn);
		// For example, "setting" or "withdrawal" hides registration, while null, "login" or "main"
		// shows it.
		if(callType != null && (callType.equals(INTENT_VALUE_SETTING) || callType.equals(INTENT_VALUE_WITHDRAWAL))){
			registerButton.setVisibility(View.GONE);
		}else{
			registerButton.setVisibility(View.VISIBLE);
		}
		exitLayout = (RelativeLayout) findViewById(R.id.btn_exit);
		// The click listeners are attached only after 300 ms, so taps in that window after the
		// screen opens do nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loginButton.setOnClickListener(clickListener);
				findPasswordText.setOnClickListener(clickListener);
				registerButton.setOnClickListener(clickListener);
				exitLayout.setOnClickListener(clickListener);
			}
		},300);
	}

	/**
	 * Finishes this screen after starting the target, so going back from the target does not
	 * return here.
	 */
	private void openActivityAndFinish(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivity(i);
		finish();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_exit:
				finish();
				//애니메이션 효과 부여
				overridePendingTransition(0, R.animator.slide_down_info);
				break;
			case R.id.login_btn:
				//유저 입력 정보를 가져옴
				LoginActivity.this.email = emailInput.getText().toString();
				LoginActivity.this.password = passwordInput.getText().toString();

				//이메일, 비밀번호를 입력하지 않았을 경우
				if (TextUtils.isEmpty(LoginActivity.this.email) && TextUtils.isEmpty(LoginActivity.this.password)) {
					Util.showToast(DashcamApplication.getContext(), getString(R.string.event_email_password_input));
					return;
				}
				//이메일을 입력하지 않은 경우
				if (TextUtils.isEmpty(LoginActivity.this.email)) {
					Util.showToast(DashcamApplication.getContext(), getString(R.string.event_login_email_input));
					return;
				}
				//비밀번호를 입력하지 않은 경우
				if (TextUtils.isEmpty(LoginActivity.this.password)) {
					Util.showToast(DashcamApplication.getContext(), getString(R.string.event_password_input));
					return;
				}
				//이메일이 정상적인 값이 아닐 경우
				if (!Util.checkEmail(LoginActivity.this.email)) {
					Util.showToast(DashcamApplication.getContext(), getString(R.string.event_email_type_vaild));
					return;
				}

				// Both values come from an earlier init reply. If either is empty, init runs
				// first, and its success branch in onListCompleted then calls requestSignIn with
				// the email and password saved above.
				String separator = RuntimeEnv.getInstance(DashcamApplication.getContext()).getSeparatorKey();
				String salt = RuntimeEnv.getInstance(DashcamApplication.getContext()).getEncryptionSalt();

				if (TextUtils.isEmpty(separator) || TextUtils.isEmpty(salt)) {
					requestInit();
				} else {
					//로그인 요청
					requestSignIn(LoginActivity.this.email, LoginActivity.this.password);
				}

				break;
			case R.id.find_password_text:
				openActivityAndFinish(FindPassActivity.class);
				break;
			case R.id.regi_in_btn:
				openActivityAndFinish(RegistInActivity.class);
				break;
			default:
				break;
			}
		}
	};

	//서버에 로그인 요청
	private void requestSignIn(String email, String password) {
		// This activity is also the dialog's cancel listener, and its onCancel body is empty.
		ProgressDialogUtility.showProgressDialog(this, this);

		// The resource string is a format pattern, and its placeholder is filled with the server
		// URL.
		String url = String.format(getResources().getString(R.string.request_sign_in), RequestHelper.getServerUrl());

		String enPass = null;
		String enEmail = null;

		RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
		String key = runtimeEnv.getSeparatorKey();
		String salt = runtimeEnv.getEncryptionSalt();

		// Email and password are each encrypted with AES128 using the salt. If Encrypt throws, the
		// exception is printed and the value that failed stays null.
		try {
			enEmail = AES128.Encrypt(email, salt);
			enPass = AES128.Encrypt(password, salt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("email", enEmail);
			params.put("password", enPass);
			// The separator key goes out unencrypted, next to the encrypted email and password.
			params.put("key", key);
			params.put("lang", Util.getLanguage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "sign.in" names the request, and this activity is passed as the listener that receives
		// its outcome.
		RequestHelper.requestSgw("sign.in", url, JsonUtil.mapToJsonString(params),
				this, null, handler);
	}

	//서버에 Init 요청
	private void requestInit() {
		String url = String.format(getResources().getString(R.string.request_init), RequestHelper.getServerUrl());
		// Sends no body and, unlike requestSignIn, opens no progress dialog.
		RequestHelper.requestSgw("init", url, null, this, null, handler);
	}

	//서버에 블랙박스 생성 요청
	private void requestBlackboxCreate() {
		String url = String.format(getResources().getString(R.string.request_blackbox_create), RequestHelper.getServerUrl());
		String uuid = RuntimeEnv.getInstance(DashcamApplication.getContext()).getUUID();
		String model = ambaConnection.getModelName();
		// Becomes "Y" only when the current model reports communication-type support.
		String communicationYn = "N";
		if(ModelFunction.get().supportsCommunicationtype()){
			communicationYn = "Y";
		}
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("uuid", uuid);
			params.put("model", model);
			// The nickname sent is the model name, Base64-encoded from its default-charset bytes.
			params.put("nickname", new String(Base64.encode(model.getBytes(), Base64.DEFAULT)));
			params.put("communicationYn", communicationYn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		RequestHelper.requestSgw("blackbox.create", url,
				JsonUtil.mapToJsonString(params), this, null, handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
		// A session expiry only closes the dialog and shows no message.
		Logger.d("CHECKS", "onSessionExpired(" + worker + ", " + request + ")");
		ProgressDialogUtility.dismissProgressDialog();
	}

	@Override
	public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onParsingException(" + worker + ", " + request + ")");
		ProgressDialogUtility.dismissProgressDialog();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}
	public static final String INTENT_SEND_BROADCAST = "send_broadcast";
	public static final String INTENT_PUSH_ALARM_DIALOG = "push_alarm_dialog";
	/**
	 * Broadcasts the "com.main.broadcast.PUSH_DIALOG" action with the push-alarm extra, sent
	 * whenever a login ends with no callType or with "main".
	 */
	private void sendPushAlarmBroadcast(){
		Intent broadcastIntent = new Intent("com.main.broadcast.PUSH_DIALOG");
		broadcastIntent.putExtra(INTENT_SEND_BROADCAST, INTENT_PUSH_ALARM_DIALOG);
		sendBroadcast(broadcastIntent);
	}
	/**
	 * With no callType it broadcasts and finishes. With "main" it also sets
	 * RESULT_CODE_LOGIN_SUCCESS before finishing. Any other value returns without doing either.
	 */
	private void finishLoginFlow(){
		if (TextUtils.isEmpty(callType)) {
			sendPushAlarmBroadcast();
			finish();
			return;
		}

		if (callType.equals(INTENT_VALUE_MAIN)) {
			sendPushAlarmBroadcast();
			setResult(RESULT_CODE_LOGIN_SUCCESS);
			finish();
			return;
		}
	}
	@Override
	public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onNetworkFailed(" + worker + ", " + request + ")");
		ProgressDialogUtility.dismissProgressDialog();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
		Logger.d("CHECKS", "onNetworkBlock(" + worker + ", " + request + ")");
		ProgressDialogUtility.dismissProgressDialog();
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
	}

	@Override
	public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
		// A failed list reply only closes the dialog, without a toast.
		Logger.d("CHECKS", "onListFailed(" + worker + ", " + request + ")");
		ProgressDialogUtility.dismissProgressDialog();
	}

	@Override
	public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {

		// Each branch reads "resultCd" from the first header entry only.
		if (worker instanceof SignInWorker) {
			SignInWorker signInWorker = ((SignInWorker) worker);
			String resultCode = signInWorker.getHeaderInfo().get(0).getValue("resultCd");

			if (resultCode.equals("000")) {

				RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(this);
				SecurityKeyGenerator securityKeyGenerator = SecurityKeyGenerator.getInstance(this);
				// Stores the email and password exactly as typed, not the encrypted copies that
				// were sent.
				securityKeyGenerator.setEmailAndPassword(email, password);

				// "setting", "login" and "withdrawal" each open their own screen and return,
				// skipping the geofence and dashcam steps. Null or "main" continue below.
				if (!TextUtils.isEmpty(callType)) {
					if (callType.equals(INTENT_VALUE_SETTING)) {
						openActivityAndFinish(ChangePasswordActivty.class);
						return;
					} else if (callType.equals(INTENT_VALUE_LOGIN)) {
						openActivityAndFinish(WelcomActivity.class);
						return;
					} else if (callType.equals(INTENT_VALUE_WITHDRAWAL)) {
						openActivityAndFinish(WithDrawalActivity.class);
						return;
					}
				}

				ArrayList<SignInEntry> detailInfos = signInWorker.getBodyInfo();

				// "Y" turns geofence monitoring on and "N" turns it off. Any other value leaves
				// the current setting. A null or empty body turns it off.
				if (detailInfos != null && detailInfos.size() != 0) {

					if (TextUtils.equals(detailInfos.get(0).getValue("geofenceYn"), "Y"))
						runtimeEnv.setMonitoringGeofence(true);
					else if (TextUtils.equals(detailInfos.get(0).getValue("geofenceYn"), "N"))
						runtimeEnv.setMonitoringGeofence(false);
				} else {
					runtimeEnv.setMonitoringGeofence(false);
				}

				// With the dashcam connected, the flow continues asynchronously in
				// requestBlackboxApInfo. Otherwise login ends here.
				if(ambaConnection.getConnectionState().equals(Enums.AmbaConnectionState.Connected))
					requestBlackboxApInfo();		//SetPhoneId를 위한 블랙박스 정보를 조회함
				else
					finishLoginFlow();

			} else if (resultCode.equals("220")) {
				// Code "220" replaces this screen with RequestEmailActivity.
				openActivityAndFinish(RequestEmailActivity.class);
			} else if (resultCode.equals("232") || resultCode.equals("280")) {		//이메일 혹은 패스워드가 일치하지 않는 경우
				Util.showToast(DashcamApplication.getContext(), getString(R.string.event_email_password_input));
			} else if (resultCode.equals("230")) {			// 일치하지 않는 이메일 정보인 경우
				Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.event_non_identity_email));
			} else {										// 그 외 에러가 발생할 경우엔 에러 메세지를 띄움
				// For example, code "999" shows the network error text followed by " [999]".
				Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)
						+ " [" + resultCode + "]");
			}
		}else if (worker instanceof BlackboxCreateWorker) {
			BlackboxCreateWorker blackboxCreateWorker = ((BlackboxCreateWorker) worker);
			String resultCode = blackboxCreateWorker.getHeaderInfo().get(0).getValue("resultCd");

			// On success it broadcasts the push alarm and opens the registration-complete screen
			// with the model name. The "mapfragmnet_update" extra is added only when callType is
			// "main".
			if (resultCode.equals("000")) {
				sendPushAlarmBroadcast();
				Intent i = new Intent(activityContext, BlackboxRegiCompleteActivity.class);
				if (!TextUtils.isEmpty(callType) && callType.equals(INTENT_VALUE_MAIN)) {
					i.putExtra("mapfragmnet_update", true);
				}
				i.putExtra("device_name", ambaConnection.getModelName());
				startActivity(i);
				finish();
			} else if (resultCode.equals("310")) {
				// Codes "310" and "330" are handled the same way: broadcast the accept-terms
				// action, then end the login flow.
				Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS");
				sendBroadcast(intent);
				finishLoginFlow();
			} else if(resultCode.equals("330")){
				Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS");
				sendBroadcast(intent);
				finishLoginFlow();
			} else {
				Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)
						+ " [" + resultCode + "]");
			}
		}else if (worker instanceof InitWorker) {
			InitWorker initWorker = ((InitWorker) worker);
			String resultCode = initWorker.getHeaderInfo().get(0).getValue("resultCd");

			// Reads the first body entry with no size check, so a success reply must carry at
			// least one. Stores the version, key and salt, then retries sign-in with the saved
			// email and password.
			if (resultCode.equals("000")) {
				ArrayList<InitEntry> detailInfos = initWorker.getBodyInfo();

				String version = detailInfos.get(0).getValue("version");
				String separatorKey = detailInfos.get(0).getValue("key");
				String encryptionSalt = detailInfos.get(0).getValue("salt");

				RuntimeEnv env = RuntimeEnv.getInstance(this);
				env.setServerAppVersion(version);
				env.setSeparatorKey(separatorKey);
				env.setEncryptionSalt(encryptionSalt);

				requestSignIn(email, password);
			}else if(resultCode.equals("130")){			// 네트워크 토큰 만료
				Log.d("CHECK", "GET RESULT CODE = " + resultCode + "\nNETWORK_TOKEN_EXPIRE");
				// Clears the session id and sends init again. This repeats for as long as the
				// server keeps answering "130".
				RuntimeEnv.getInstance(this).setSessionId("");
				requestInit();
			} else {	// 에러
				Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)
						+ " [" + resultCode + "]");
			}

		}

		// Reached by every branch that does not return early.
		ProgressDialogUtility.dismissProgressDialog();
	}

	private void requestBlackboxApInfo() {
		// Reopens the progress dialog, because the sign-in reply's dialog is dismissed in the
		// branch that leads here.
		ProgressDialogUtility.showProgressDialog(LoginActivity.this, this);
		final ModelFunction modelFunction = ModelFunction.get();
		final AmbaConnection ambaConnection = AmbaConnection.getInstance();

		ambaConnection.getBlackboxApInfo(new AmbaResultJsonListener() {

			@Override
			public void onResult(boolean result, JSONObject data) {
				// The dashcam reply can arrive after the activity has finished, and in that case
				// nothing is done.
				if(isFinishing()){
					return;
				}
				String phoneId = "";
				String serialNum = "";
				String ssid_amba = "";
				String password_amba = "";

				try {
					// Keys are read in the order SSID, PASSWORD, INDEX, PHONE_ID, and the first
					// missing key stops the rest. For example, if only PHONE_ID is missing,
					// serialNum is already set, so the method continues. It returns only when both
					// serialNum and phoneId are still empty.
					try {
						ssid_amba = data.getString("SSID");
						password_amba = data.getString("PASSWORD");
						serialNum = data.getString("INDEX");
						phoneId = data.getString("PHONE_ID");
					} catch (JSONException e) {
						e.printStackTrace();
						if(TextUtils.isEmpty(serialNum) && TextUtils.isEmpty(phoneId)) {
							Logger.d("JROH==================", "phoneid, index = null");
							return;
						}
					}

					if(modelFunction.supportsCommunicationtype()){
						// The device UUID is sent as the user info, together with the serial
						// number and the dashcam's SSID and password. The setPhoneId result is not
						// used.
						final String user_info = runtimeEnv.getDeviceUUID();
						if(TextUtils.isEmpty(phoneId) || !TextUtils.isEmpty(phoneId))
							ambaConnection.setPhoneId(new AmbaResultListener() {

								@Override
								public void onResult(boolean result) {
								}
							}, serialNum, ssid_amba, password_amba, user_info);
					}
				} finally {
					// 세션이 있으면 블랙박스 등록을 진행함
					if (!TextUtils.isEmpty(runtimeEnv.getSessionId())) {
						// Being inside finally, this step runs even after the early return above.
						// With a session and a mobile connection, a cloud-capable model gets
						// blackbox creation, while any other model broadcasts the accept-terms
						// action and ends the login flow.
						if (com.jaltato.thinkwarecloud.util.Util.isMobileConnected()) {
							if (Util.isSupportCloudFunctionModel(DashcamApplication.getContext(), ambaConnection.getModelName()))
								requestBlackboxCreate();
							else {
								Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS");
								sendBroadcast(intent);
								finishLoginFlow();
							}
						}
					}else{
						// Without a session only the dialog is closed, and the login screen stays
						// open.
						ProgressDialogUtility.dismissProgressDialog();
					}
				}
			}
		});

	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onBackPressed() {
		// Plays the same slide-down exit transition as the exit button.
		super.onBackPressed();
		//애니메이션 효과 부여
		overridePendingTransition(0, R.animator.slide_down_info);
	}
}
