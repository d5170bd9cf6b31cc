/*
 * Runs the main screen of the app. It has a three-tab bottom menu (connect, live, setting) that
 * swaps tab fragments into one container, a slide-up panel for connecting to or disconnecting from
 * a blackbox, and a queue of popups shown one at a time. Input arrives from several places:
 * connection changes through onAmbaStateChanged, app broadcasts through ActionReceiver, network
 * changes through networkCallback and NetworkTask, and server replies through onListCompleted,
 * which dispatches on the worker class. Most of these handlers either switch tabs, or add a short
 * code to popupQueue and call processPopupQueue, which acts only on the head of the queue.
 * Broadcasts and notification results often just record work in pendingAction or
 * firmwareUpdatePending, and onResume carries that work out and resets it.
 */
package com.jaltato.thinkwarecloud.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase.ButtonIndex;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase.DialogListener;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.fragment.CarLocationFrag;
import com.jaltato.thinkwarecloud.fragment.DrivingShocksFrag;
import com.jaltato.thinkwarecloud.fragment.FirmwareDownloadFrag;
import com.jaltato.thinkwarecloud.fragment.MachLinkFragment;
import com.jaltato.thinkwarecloud.fragment.MainMenuLiveFrag;
import com.jaltato.thinkwarecloud.fragment.ManageAccountFrag;
import com.jaltato.thinkwarecloud.fragment.MapSettingFrag;
import com.jaltato.thinkwarecloud.fragment.ParkingShocksFrag;
import com.jaltato.thinkwarecloud.fragment.RecordListFrag;
import com.jaltato.thinkwarecloud.fragment.SOSFrag;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag;
import com.jaltato.thinkwarecloud.fragment.WebSettingFragment;
import com.jaltato.thinkwarecloud.fragment.WifiSettingFrag;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.BlackboxListEntry;
import com.jaltato.thinkwarecloud.network.entry.ConnectionHistoryEntry;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.entry.InitEntry;
import com.jaltato.thinkwarecloud.network.entry.LocationTermsAgreeInfoEntry;
import com.jaltato.thinkwarecloud.network.entry.PushFirmwareEntry;
import com.jaltato.thinkwarecloud.network.entry.WifiConnectedTermsEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.AccountLangSetWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxCreateWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxListWorker;
import com.jaltato.thinkwarecloud.network.worker.InitWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsAgreeInfoWorker;
import com.jaltato.thinkwarecloud.network.worker.PushAlramSetWorker;
import com.jaltato.thinkwarecloud.network.worker.SignInWorker;
import com.jaltato.thinkwarecloud.network.worker.VersionWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, IContentListListener, FragmentManager.OnBackStackChangedListener, DialogInterface.OnCancelListener {
    /**
     * Request codes for openActivity and for other callers of startActivityForResult.
     * onActivityResult has a branch only for REQUEST_CODE_LIVE, REQUEST_EXTERNAL_PLAYER_CONNECTED
     * and REQUEST_CODE_NOTIFICATION; any other code goes straight to the superclass.
     */
    public static final int REQUEST_CODE_LIVE = 100;
    public static final int REQUEST_EXTERNAL_PLAYER_CONNECTED = 101;
    public static final int REQUEST_EXTERNAL_PLAYER_NOT_CONNECTED = 102;
    public static final int REQUEST_CODE_NOTIFICATION = 103;
    public static final int REQUEST_CODE_LOGIN = 104;

    /**
     * Extra key that onCreate and onNewIntent read to choose an entry path. The values matched
     * there are literals such as "notification", "notification_video", "select_hotspot",
     * "device_regi" and "accept_terms".
     */
    public static final String INTENT_KEY_CALL = "call";
    public static final String INTENT_VALUE_WITHDRAWAL= "withdrawal";

    private static final String TAG = "MainActivity";

    /**
     * 프래그먼트 컨테이너
     */
    private static final int FRAG_MAIN_ID = R.id.frag_main;
    /***
     * 종료 대기 타이머
     */
    private static final int TOAST_DELAY_MS = 2000;

    private static final int RECORD_LIMIT_DEFAULT = 65;

    /***
     * 핸들러
     */
    private static final int MSG_EXIT_TOAST = 2;
    /**
     * MSG_RESET_EXIT ends the two-press exit window opened by MSG_EXIT_TOAST. MSG_NO_RESPONSE
     * opens a confirm dialog that finishes the activity. mainHandler also handles the literal
     * codes 20 and 21, which only showFullProgress and hideFullProgress send.
     */
    private static final int MSG_RESET_EXIT = 3;
    private static final int MSG_NO_RESPONSE = 4;

    /**
     * 액티비티 하단 메뉴
     */
    public static final int MAIN_MENU_CONNECT = 0;
    /**
     * These three values are also indices into menuButtons, which has length 3, and
     * runtimeEnv.setLatestMenu stores them. They must therefore stay 0, 1 and 2, and each must
     * stay distinct.
     */
    public static final int MAIN_MENU_LIVE = 1;
    public static final int MAIN_MENU_SETTING = 2;

    /**
     * Static, so the server's blackbox list outlives any one activity instance, and
     * changeDeviceName can edit its nicknames without an instance. It stays null until the first
     * BlackboxListWorker reply with result "000". getDisplayName and isBlackboxRegistered treat
     * null and empty the same way.
     */
    private static ArrayList<BlackboxListEntry> blackboxList = null;

    /// Network Connectivity Change
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // ConnectivityManager calls back on its own thread. The reachability probe goes to a
            // new NetworkTask each time, because one AsyncTask instance can execute only once.
            new NetworkTask().execute();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Losing the default network disables the live and setting tabs and moves back to the
            // connect tab. setConnectMenuEnabled posts that work to mainHandler, so it runs on the
            // main thread.
            setConnectMenuEnabled(false);
        }
    };

    /**
     * Rows of the slide-up connection panel. The bottom bar's click handler shows only the rows
     * that fit the connection state and model. setVisibleBottomConnectionControllLayout hides them
     * all at once.
     */
    private LinearLayout unconnectedLayout = null;
    private LinearLayout wifiConnectionLayout = null;
    private LinearLayout hotspotConnectionLayout = null;
    private LinearLayout otherConnectLayout = null;
    private LinearLayout wifiConnectedLayout = null;
    private LinearLayout hotspotConnectedLayout = null;
    private LinearLayout disconnectLayout = null;
    /**
     * Dividers between panel rows. They are shown and hidden together with the rows they separate.
     */
    private View blackLine1 = null;
    /**
     * Set in onCreate and used by trimOldDbRecords, deleteExcessRecords and
     * insertFirmwareNotification. The other queries in this class fetch
     * DatabaseManager.getSingleton again.
     */
    private DatabaseManager databaseManager;
    private View blackLine2 = null;
    private View blackLine3 = null;
    private View blackLine4 = null;
    /**
     * Most recent push token. It comes from runtimeEnv through getRegistrationId, or from Firebase
     * in requestFcmToken.
     */
    private String fcmRegId = null;

    /// Connection History
    private ArrayList<ConnectionHistoryEntry> connectionHistory = null;

    /**
     * Title bar fragment, found by id in bindMainViews. ActionReceiver uses its badge for
     * ACTION_PUSH.
     */
    private TitleBarFrag titleBarFrag;
    private RuntimeEnv runtimeEnv;

    /**
     * Blackbox uuid returned by the notification screen. When pendingAction is
     * MENU_PENDING_BLACKBOX_SELECT, onResume reads it to open CarLocationFrag for that device.
     */
    private String selectedBlackboxUuid = null;

    /**
     * Countdown that closes the connection panel five seconds after it has slid up.
     * cancelHideTimer sets it back to null.
     */
    CountDownTimer hideTimer;
    private RelativeLayout mainAreaLayout;
    private LinearLayout bottomMenuLayout;
    private ImageView settingMenuIcon;
    private ImageView liveMenuIcon;
    private ActionReceiver actionReceiver;
    private AmbaConnection ambaConnection;
    private RelativeLayout blackboxConnectButton;
    private RelativeLayout bottomConnectionLayout;
    private TextView bottomInfoText;
    private ImageView connectOpenIcon;
    /**
     * The slide-up panel itself. Whether it is shown decides if a tap on the bottom bar opens or
     * closes it, and whether the hide timer starts.
     */
    private RelativeLayout connectionInfoLayout;
    /**
     * Background shown behind the panel while it is up. slideDown, stopConnectAnimation and the
     * rebuild in setBottomConnectionControlLayout hide it again.
     */
    RelativeLayout bottomEmptyBackground;
    private RelativeLayout helpLayout;

    // 하단메뉴 이동 펜딩 작업
    private final int MENU_PENDING_BLACKBOX_SELECT = 10;
    /**
     * Values for pendingAction. Broadcasts or onActivityResult set them, and onResume consumes
     * each one once and then resets pendingAction to 0. Because 0 means nothing is pending, these
     * values must stay non-zero and distinct.
     */
    private final int MENU_PENDING_FIRMWARE = 11;
    private final int MENU_PENDING_MAP = 12;
    private final int MENU_PENDING_DEVICE_CONTROL = 13;
    private final int MENU_PENDING_WITHDRAWAL = 14;
    /***
     * 현재 메뉴
     */
    public int CURRENT_TYPE = MAIN_MENU_CONNECT;
    /**
     * Fragment ids passed to MachLinkFragment.createFragment through switchToFragment(int). The
     * live tab uses 20, the setting tab uses 21, and the connect tab uses MENU_LIVE_ID - 1, which
     * is 19.
     */
    private final int MENU_LIVE_ID  = 20;
    private final int MENU_SETTING_ID = 21;

    private String callExtra = "";

    /*** 하단 메뉴 버튼 리스트 */
    private LinearLayout[] menuButtons = new LinearLayout[3];
    /**
     * Tab currently shown. It starts at -1, so the first selectMenu call is never skipped as a
     * repeat of the current tab.
     */
    private int currentMenu = -1;
    /*** 펜딩중인 액션 */
    private int pendingAction = 0;
    /*** 두번 눌러 종료 */
    private boolean exitPending = false;
    private boolean unusedFlag = false;
    private boolean reservedFlag = false;
    /*** 전체 진행바 표시가 차단됨 */
    private boolean fullProgressBlocked = false;

    /**
     * Cap on stored notification rows. trimOldDbRecords acts once 50 rows exist, and
     * deleteExcessRecords then keeps 49, which leaves room for the row inserted next.
     */
    private final int recordLimit = 50;

    /*** 펌웨어 업데이트 펜딩 여부 */
    private boolean firmwareUpdatePending = false;
    /*** 지능형 알림 설정 여부 */
    private boolean pushNotificationAgreed = false;
    /*** WiFi 제한 팝업 표시 여부 */
    private boolean restrictPopupShown = false;
    /*** 현재 보여지고 있는 다이얼로그 */
    private MessageDialog currentDialog = null;
    /*** 팝업 대기 리스트 **/
    private ArrayList<Bundle> popupQueue = new ArrayList<>();

    // Popup Queue Types
    private final String popupCodeRestriction = "01"; // 주차 녹화 관련 팝업
    private final String popupCodePassword = "02"; // 비밀번호 변경 권장 팝업
    private final String popupCodeFirmwareUpgrade = "03"; // 업그레이드 권장 팝업
    private final String popupCodeFirmwareDownload = "04"; // 펌웨어 다운로드 안내 팝업
    private final String popupCodePushNotification = "05"; // 지능형 알림 팝업
    /**
     * The codes are compared with TextUtils.equals in the queue and used as case labels in
     * processPopupQueue. A switch on String needs compile-time constants, and final fields with
     * literal initializers qualify, so they must stay final and literal.
     */
    private final String popupCodeNotSupported = "20"; // unsupported Model Popup.
    private final String popupCodeDeviceRegistered = "06"; // 기기등록 완료 팝업
    private final String popupCodeAcceptTerms = "07"; //약관동의 정보 요청
    /**
     * 08 is queued when connection history is waiting for terms registration, 09 for the Wi-Fi
     * restriction warning, and 10 when a stored Wi-Fi terms entry is waiting to be sent.
     */
    private final String popupCodeTermsRegistration = "08";
    private final String popupCodeWifiRestrict = "09";
    private final String popupCodeLocationTerms = "10";
    private final String popupCodeSignificant = "11";
    /**
     * Body of the last terms-agreement reply with result "000". The locTermsAgreeYn value of its
     * first entry decides between registering the device and opening AcceptTermsActivity.
     */
    private ArrayList<LocationTermsAgreeInfoEntry> locationTermsInfo = null;

    /**
     * Checks off the main thread whether the server host name resolves, with up to three tries.
     * Back on the main thread it enables or disables the live and setting tabs. When the server is
     * reachable, it checks locally stored Wi-Fi terms if there is no session id, or requests the
     * blackbox list if there is one.
     */
    public class NetworkTask extends AsyncTask<Void,Void, String> {
        private final int MAX_RETRY = 3;
        private int retryCount = 0;

        public NetworkTask() {
            retryCount = 0;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "fail";
            // The first lookup happens before the loop.
            if(isServerReachable()) {
                result = "success";
            } else {
                // ++retryCount gives 1 and then 2, both below MAX_RETRY of 3, so the loop adds at
                // most two more lookups, three in all, with no delay between them.
                while(++retryCount < MAX_RETRY){
                    if(isServerReachable()){
                        result = "success";
                        break;
                    }
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("success".equals(result)) {
                setConnectMenuEnabled(true);
                // Without a session id the server list cannot be fetched, so only the stored Wi-Fi
                // terms are checked. With a session, requestBlackboxList continues in
                // onListCompleted, which also ends by checking those terms.
                if(TextUtils.isEmpty(RuntimeEnv.getInstance(MainActivity.this).getSessionId())) {
                    checkUnregisteredTerms();
                } else {
                    requestBlackboxList();
                }
            } else {
                setConnectMenuEnabled(false);
            }
        }
    }
    /**
     * Handles the app-internal actions registered in onCreate. Most actions only mark work for
     * later: they set pendingAction or firmwareUpdatePending, or queue a popup without processing
     * it, and onResume carries it out. ACCEPT_TERMS and EXIST_NOT_REG_DEVICE process the queue at
     * once.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d("MainActivity", action);

            // App fcmRegId Update
            if (TextUtils.equals(action, "com.main.broadcast.PUSH_DIALOG")) {
                Bundle bundle = intent.getExtras();
                // The push token is refreshed before the push popup is queued. A stored token that
                // matches the app version is sent at once; otherwise a new one is fetched from
                // Firebase and sent when it arrives.
                fcmRegId = getRegistrationId();
                Logger.d("MainActivity", "regId : " + fcmRegId);
                if (TextUtils.isEmpty(fcmRegId)) {
                    requestFcmToken();
                } else {
                    requestPushNotificationSet(fcmRegId);
                }

                addPopupQueue(popupCodePushNotification);
            }
            else if(TextUtils.equals(action,"com.jaltato.thinkwarecloud.ACTION_MOVE_MENU")) {
                // Acted on in the next onResume, where the setting tab opens ManageAccountFrag
                // with menu_type menu_device_control.
                pendingAction = MENU_PENDING_DEVICE_CONTROL;
            }
            else if(TextUtils.equals(action,"com.jaltato.thinkwarecloud.ACTION_PUSH")) {

                // Turns on the badge button only while the title bar's right badge layout is
                // visible. Otherwise this broadcast has no effect.
                if(titleBarFrag.getRightBadgeLayout().getVisibility() == View.VISIBLE){
                    titleBarFrag.showBadgeButton(true);
                }
            } else if(TextUtils.equals(action, "com.jaltato.thinkwarecloud.ACTION_FIRMWARE_UPDATE")) {
                // Consumed in onResume when Connected or ClientConnected, where it triggers
                // requestFirmwareVersion.
                firmwareUpdatePending = true;
            } else if(TextUtils.equals(action, "com.jaltato.thinkwarecloud.ACTION_MAPFRAGMEN_UPDATE")){
                // Acted on in the next onResume, which switches to the live fragment directly and
                // does not call selectMenu.
                pendingAction = MENU_PENDING_MAP;
            } else if(TextUtils.equals(action, "com.jaltato.thinkwarecloud.ACTION_DEVICE_REGI")){
                // Queued but not processed here. It opens the registration-complete screen the
                // next time the queue runs, for example in onResume.
                addPopupQueue(popupCodeDeviceRegistered);
            } else if(TextUtils.equals(action, "com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS")){
                // Processed at once. For a cloud-capable model this sends the terms-info request
                // right away; for any other model the code is dropped.
                addPopupQueue(popupCodeAcceptTerms);
                processPopupQueue();
            }
            else if(TextUtils.equals(action, "com.jaltato.thinkwarecloud.ACTION_WITHDRAWAL")) {
                // Acted on in the next onResume, which rebuilds the setting tab with forceUpdate.
                pendingAction = MENU_PENDING_WITHDRAWAL;
            }

            else if(TextUtils.equals(action,"com.jaltato.thinkwarecloud.ACTION_EXIST_NOT_REG_DEVICE")){
                // Processed at once, but case 08 in processPopupQueue only removes the code. The
                // registration dialog comes from showTermsRegistrationDialog after a blackbox list
                // reply.
                addPopupQueue(popupCodeTermsRegistration);
                processPopupQueue();
            }
        }
    }

    /*** 메인 핸들러 */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created while the activity is constructed, on the main thread, so
            // every case below runs there, whichever thread sends the message.
            switch (msg.what) {
                case MSG_EXIT_TOAST:
                    // Back-to-exit in two presses. The first press sets exitPending, shows a toast
                    // and schedules MSG_RESET_EXIT for 2000 ms later. A second MSG_EXIT_TOAST
                    // inside that window finds exitPending still true, cancels the reset, finishes
                    // the activity and disconnects the device.
                    if (!exitPending) {
                        exitPending = true;
                        Util.showToast(MainActivity.this, getString(R.string.common_finish));
                        mainHandler.sendEmptyMessageDelayed(MSG_RESET_EXIT, TOAST_DELAY_MS);
                    } else {
                        mainHandler.removeMessages(MSG_RESET_EXIT);
                        finish();
                        AmbaConnection.getInstance().disconnect();
                    }
                    break;
                case MSG_RESET_EXIT:
                    exitPending = false;
                    break;
                case MSG_NO_RESPONSE:
                    MessageDialog.makeConfirmDialog(MainActivity.this, R.string.app_name, R.string.msg_blackbox_not_response, new DialogListener() {
                        @Override
                        public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
                            // Confirming finishes the activity. Removing any queued
                            // MSG_NO_RESPONSE keeps a second copy of this dialog from opening.
                            mainHandler.removeMessages(MSG_NO_RESPONSE);
                            finish();
                            return true;
                        }
                    }).show();
                    break;
                // 20 shows and 21 dismisses the full-screen progress dialog. This activity is
                // passed as its cancel listener.
                case 20:
                    ProgressDialogUtility.showProgressDialog(MainActivity.this, MainActivity.this);
                    break;
                case 21:
                    ProgressDialogUtility.dismissProgressDialog();
                    break;
            }
        }
    };

    /**
     * Builds the device name shown in the bottom bar. When isWifi is true, it searches the server
     * list for the connected uuid and decodes that entry's Base64 nickname. For example, a
     * nickname stored as the Base64 of "My car" is shown as "My car".
     */
    private String getDisplayName(boolean isWifi) {

        String returnName = "";

        if(isWifi) {
            if (blackboxList != null && blackboxList.size() > 0) {
                String uuid = runtimeEnv.getUUID();
                if (!TextUtils.isEmpty(uuid)) {
                    for (int i = 0; i < blackboxList.size(); i++) {
                        BlackboxListEntry entry = blackboxList.get(i);
                        if (TextUtils.equals(entry.getValue("uuid"), uuid)) {
                            // Nicknames are stored Base64-encoded, which is the same form
                            // changeDeviceName writes.
                            returnName = new String(Base64.decode(entry.getValue("nickname"), 0));
                            break;
                        }
                    }
                }
            }
        }

        // Falls back to the connection's model name when isWifi is false, when no entry matches,
        // or when the nickname is empty. "BLACK_M1G" is shown as "M1", and other model names pass
        // through unchanged.
        if (TextUtils.isEmpty(returnName)) {
            returnName = ambaConnection.getModelName();
            if (TextUtils.equals("BLACK_M1G", returnName)) {
                returnName = "M1";
            }
        }

        return returnName;
    }

    /**
     * For a model that supports the communication type but not mobile AP mode, records the
     * connected uuid and model name with ConnectionHistoryManager. Returns early when there is no
     * connection object. Called only in the ClientConnected state, from onResume and
     * onAmbaStateChanged.
     */
    private void checkWifiConnectedTerms() {

        /// 모델이 통신형(mobile ap미지원)인 경우
        if(ambaConnection == null) {
            return;
        }
            ModelFunction modelFunction = ModelFunction.get();
            if (modelFunction.supportsCommunicationtype() && modelFunction.unsupportsMobileApMode()) {
                Log.d(TAG, "통신형(hotspot미지원) 단말 일경우 등록 " + runtimeEnv.getUUID() + " / " + ambaConnection.getModelName());
                ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).checkWifiConnectedTerms(runtimeEnv.getUUID(), ambaConnection.getModelName());
        }
    }



    /**
     * 하단 메뉴를 클릭했을 때
     */
    @Override
    public void onClick(View v) {
        // Maps the tapped view to its tab index by comparing it against menuButtons. A view that
        // matches none leaves id at -1; setMenuButtonStatus then deselects every tab, and
        // selectMenu returns without switching.
        int id = -1;
        if (v == menuButtons[MAIN_MENU_LIVE]) {
            id = MAIN_MENU_LIVE;

        } else if (v == menuButtons[MAIN_MENU_CONNECT]) {
            id = MAIN_MENU_CONNECT ;
        }
        else if (v == menuButtons[MAIN_MENU_SETTING]) {
            id = MAIN_MENU_SETTING ;
        }

        // The highlight is set first and then the tab is switched. selectMenu ignores a tap on the
        // tab that is already shown.
        setMenuButtonStatus(id);
        selectMenu(id, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate()");
        // The connection singleton and the stored history are fetched before the layout, so later
        // steps in onCreate can branch on the connection state.
        ambaConnection = AmbaConnection.getInstance();
        connectionHistory = ConnectionHistoryManager.getInstance(this).getConnectionHistoryList();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Action BroadCast Receiver
        IntentFilter intentFilter = new IntentFilter();
        actionReceiver = new ActionReceiver();
        intentFilter.addAction("com.main.broadcast.PUSH_DIALOG");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_MOVE_MENU");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_PUSH");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_FIRMWARE_UPDATE");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_MAPFRAGMEN_UPDATE");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_DEVICE_REGI");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_WITHDRAWAL");
        intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_EXIST_NOT_REG_DEVICE");

        // RECEIVER_NOT_EXPORTED keeps the receiver out of reach of other apps' broadcasts. The
        // matching unregisterReceiver call is in onDestroy.
        ContextCompat.registerReceiver(this, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        databaseManager = DatabaseManager.getSingleton(this);



        // Network Connectivity.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Runtime Env Recovery
        try {
            runtimeEnv = RuntimeEnv.getInstance(this);
        } catch(NullPointerException npe) {
            finish();
        }

        Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
        // AP Connect를 한 상태에서 Push Reg 업데이트
        if(connectionState.equals(Enums.AmbaConnectionState.Connected) || connectionState.equals(Enums.AmbaConnectionState.NotConnected)) {

            // Push registration runs only in the Connected or NotConnected state, and only when
            // mobile data or Wi-Fi is up, because it calls the server.
            if(com.jaltato.thinkwarecloud.util.Util.isMobileConnected() || com.jaltato.thinkwarecloud.util.Util.isWifiConnected()){
                fcmRegId = getRegistrationId();
                Logger.d(TAG, "regId : " + fcmRegId);
                if (TextUtils.isEmpty(fcmRegId)) {
                    requestFcmToken();

                } else {
                    requestPushNotificationSet(fcmRegId);
                }
            }
        }

        // Bind Main Layout
        bindMainViews();

        // Restores the tab used last, except in the ClientConnected state, where the connect tab
        // is forced. At this point the live and setting buttons are still disabled by
        // bindMainViews.
        int menuId = runtimeEnv.getLatestMenu();

        if(connectionState.equals(Enums.AmbaConnectionState.ClientConnected)) {
            menuId = MAIN_MENU_CONNECT;
        }

        selectMenu(menuId, false);
        setMenuButtonStatus(menuId);

        Intent intent = getIntent();
        String call = intent.getStringExtra("call");

        callExtra = intent.getStringExtra(MainActivity.INTENT_KEY_CALL);

        // The Wi-Fi restriction warning is queued at most once per activity instance.
        // restrictPopupShown is set here, and onResume and onAmbaStateChanged check it before
        // queuing again.
        if(!runtimeEnv.getPopupWifiRestrict() && connectionState.equals(Enums.AmbaConnectionState.ClientConnected)) {
            restrictPopupShown = true;
            addPopupQueue(popupCodeWifiRestrict);
            processPopupQueue();
        }

        // At most one of these three branches runs. If the restriction popup is not switched off,
        // it is queued; its confirm button later starts the firmware check when a device is
        // connected. Otherwise the firmware check runs at once when connected. Otherwise the queue
        // is processed for any state except NotConnected.
        if (!runtimeEnv.isPopupDisabled(RuntimeEnv.DisabledPopup.ADAS_AND_RECORDING)) {
            addPopupQueue(popupCodeRestriction);
            processPopupQueue();
        }
        else if(connectionState.equals(Enums.AmbaConnectionState.ClientConnected) || connectionState.equals(Enums.AmbaConnectionState.Connected)) {
            requestFirmwareVersion();
        } else if(!connectionState.equals(Enums.AmbaConnectionState.NotConnected)) {
            processPopupQueue();
        }

        // Entry paths chosen by the "call" extra. newIntent ends up set, and startActivity runs,
        // only for select_hotspot and for device_regi while Connected.
        if (!TextUtils.isEmpty(call)) {
            Intent newIntent = null;
            if (TextUtils.equals(call, "select_hotspot")) {
                newIntent = new Intent(this, SelectBlackboxActivity.class);
            } else if(TextUtils.equals(call, "notification")) {
                if (TextUtils.isEmpty(runtimeEnv.getSessionId())) {
                    // Without a session id the user is sent to log in first, and the uuid extra is
                    // not used.
                    WebLogin.getInstance().login(this);
                } else {
                    String uuid = getIntent().getStringExtra("uuid");

                    if(!TextUtils.isEmpty(uuid)) {
                        // Switches to the live tab before stacking CarLocationFrag, so pressing
                        // back returns to the live tab.
                        selectMenu(MAIN_MENU_LIVE, false);
                        setMenuButtonStatus(MAIN_MENU_LIVE);
                        Fragment fragment = new CarLocationFrag();
                        Bundle b = new Bundle();
                        b.putString("uuid", uuid);
                        fragment.setArguments(b);
                        stackFragment(fragment);
                    }
                }

            } else if (TextUtils.equals(call, "device_regi")) {
                newIntent = new Intent(this, BlackboxRegiCompleteActivity.class);
                // The registration-complete screen opens only while Connected, because it takes
                // the device name from the live connection.
                if(connectionState.equals(Enums.AmbaConnectionState.Connected)) {
                    newIntent.putExtra("device_name", ambaConnection.getModelName());
                } else {
                    newIntent = null;
                }
            }
            else if(TextUtils.equals(call, "accept_terms")) {
                ModelFunction modelFunction = ModelFunction.get();

                // Terms info is requested only for a Connected, communication-type, cloud-capable
                // model, and without header properties. The reply therefore cannot reach
                // requestBlackboxCreate in onListCompleted; at most it opens AcceptTermsActivity
                // without extras.
                if(ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connected) {
                    if(modelFunction.supportsCommunicationtype() && Util.isSupportCloudFunctionModel(MainActivity.this,runtimeEnv.getModelId())) {
                        requestLocationTermsInfo(runtimeEnv.getUUID(),runtimeEnv.getDeviceUUID(),"",false);
                    }
                }

            }
            // 푸시 클릭 시 진입
            else if(TextUtils.equals(call, "notification_video")) {
                String remoteVideoName = getIntent().getStringExtra("remote_video_name");
                String uuid = getIntent().getStringExtra("uuid");
                String remoteVideoBbNickName = getIntent().getStringExtra("remote_video_bb_nick_name");
                String remoteVideoType = getIntent().getStringExtra("remote_video_type");

                // All four extras must be present. openRecordByType then clears the back stack and
                // opens the record, and onCreate returns early, skipping the newIntent step.
                if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(remoteVideoName)
                        && !TextUtils.isEmpty(remoteVideoBbNickName)
                        && !TextUtils.isEmpty(remoteVideoType)) {
                    openRecordByType(uuid, remoteVideoName, remoteVideoBbNickName, remoteVideoType);
                    return;
                }

            }
            if (newIntent != null) {
                startActivity(newIntent);
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this new intent, and the reads below rely on that.
        setIntent(intent);

        String call = intent.getStringExtra(INTENT_KEY_CALL);
        if(TextUtils.equals(call, "notification")) {
            if (TextUtils.isEmpty(runtimeEnv.getSessionId())) {
                WebLogin.getInstance().login(this);
            } else {
                final String uuid = intent.getStringExtra("uuid");

                if(!TextUtils.isEmpty(uuid)) {
                    // forceUpdate rebuilds the live tab even if it is already current.
                    // CarLocationFrag is stacked 300 ms later, so the tab transaction has run
                    // before it.
                    selectMenu(MAIN_MENU_LIVE, true);
                    setMenuButtonStatus(MAIN_MENU_LIVE);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Fragment fragment = new CarLocationFrag();
                            Bundle b = new Bundle();
                            b.putString("uuid", uuid);
                            fragment.setArguments(b);
                            stackFragment(fragment);
                        }
                    }, 300);
                }
            }
        } else if(TextUtils.equals(call, "notification_video")) {
            String remoteVideoName = intent.getStringExtra("remote_video_name");
            String uuid = getIntent().getStringExtra("uuid");
            String remoteVideoBbNickName = getIntent().getStringExtra("remote_video_bb_nick_name");
            String remoteVideoType = getIntent().getStringExtra("remote_video_type");

            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(remoteVideoName)
                    && !TextUtils.isEmpty(remoteVideoBbNickName)
                    && !TextUtils.isEmpty(remoteVideoType)) {
                openRecordByType(uuid, remoteVideoName, remoteVideoBbNickName, remoteVideoType);
            }
        }

        // Any data Uri on the intent is passed to WebLogin.receiveUri. A JSONException from it is
        // only printed.
        if (intent != null) {
            Uri data = getIntent().getData();
            if (data != null) {
                try {
                    WebLogin.getInstance().receiveUri(this, data, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Runs only for a signed-in user. It reloads the stored connection history and, if any entry
     * remains, queues code 08 and processes the queue. Called after a VersionWorker reply with
     * result "000".
     */
    private void checkConnectionHistory() {
        String sessionId = RuntimeEnv.getInstance(this).getSessionId();
        if(!TextUtils.isEmpty(sessionId)) {
            connectionHistory = ConnectionHistoryManager.getInstance(this).getConnectionHistoryList();
            if (connectionHistory != null && !connectionHistory.isEmpty()) {
                addPopupQueue(popupCodeTermsRegistration);
                processPopupQueue();
            }
        }
    }

    /**
     * Queues code 10 only when getPendingWifiTerms finds an entry. processPopupQueue then reads
     * that first entry again and sends it.
     */
    private void checkUnregisteredTerms() {
        WifiConnectedTermsEntry wifiConnectedTermsEntry = getPendingWifiTerms();
        if(wifiConnectedTermsEntry == null) {
            Log.d(TAG, "미등록된 약관동의가 없다.");
        } else {
            Log.d(TAG, "미등록된 약관동의가 존재함. " + wifiConnectedTermsEntry.getValue("model_uuid"));
            addPopupQueue(popupCodeLocationTerms);
            processPopupQueue();
        }

    }


    /**
     * Sends the terms request for a stored entry with header properties set, so a "Y" reply leads
     * to requestBlackboxCreate for that uuid and model. The cloud check uses runtimeEnv's model id
     * rather than the entry's model name. The stored entry is deleted whether or not a request was
     * sent.
     */
    private void sendWifiConnectedTerms(WifiConnectedTermsEntry wifiConnectedTermsEntry) {
        String uuid = wifiConnectedTermsEntry.getValue("model_uuid");
        String modelName = wifiConnectedTermsEntry.getValue("model_name");
        String devicePhoneId = runtimeEnv.getDeviceUUID();
        Log.d(TAG, "sendWifiConnectedTerms() uuid : " + uuid + " , modelName : " + modelName + " , devicePhoneId : " + devicePhoneId);
        if(Util.isSupportCloudFunctionModel(MainActivity.this,runtimeEnv.getModelId()))
            requestLocationTermsInfo(uuid, devicePhoneId, modelName,true);
        ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).deleteWifiConnectedTerms(uuid);
    }

    /**
     * Give code that holds a MainActivity the tab constants. They match the indices used by
     * setMenuButtonStatus and selectMenu.
     */
    public int getMainMenuConnect(){
        return MAIN_MENU_CONNECT;
    }

    public int getMainMenuSetting(){
        return MAIN_MENU_SETTING;
    }
    public int getMainMenuLive(){
        return MAIN_MENU_LIVE;
    }


    private void removeCurrentConnectionHistory() {
        ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).deleteConnectionHistory(runtimeEnv.getUUID());
    }

    /**
     * Requests the user's registered blackboxes, with no body. The reply comes back through this
     * activity's IContentListListener callbacks, and a BlackboxListWorker reply with result "000"
     * fills blackboxList.
     */
    private void requestBlackboxList() {
        String url = String.format(getResources().getString(R.string.request_blackbox_list), RequestHelper.getServerUrl());
        RequestHelper.requestSgw("blackbox.list", url,null, this, null,mainHandler);
    }

    /**
     * Switches the content fragment to a tab and stores that tab as the latest menu. Without
     * forceUpdate, a request for the tab already in currentMenu is ignored. An id outside the
     * three tabs returns before any fragment change. Callers set the button highlight separately
     * with setMenuButtonStatus.
     */
    private void selectMenu(int id, boolean forceUpdate) {

        if (!forceUpdate && currentMenu == id)
            return;
        currentMenu = id;

        int fragmentId = MENU_LIVE_ID;

        switch (id) {
            case MAIN_MENU_LIVE:
                runtimeEnv.setLatestMenu(MAIN_MENU_LIVE);
                fragmentId = MENU_LIVE_ID;
                break;
            case MAIN_MENU_CONNECT:
                runtimeEnv.setLatestMenu(MAIN_MENU_CONNECT);
                fragmentId = MENU_LIVE_ID - 1;
                break;
            case MAIN_MENU_SETTING:
                runtimeEnv.setLatestMenu(MAIN_MENU_SETTING);
                fragmentId = MENU_SETTING_ID;
                break;
            default:
                return;
        }
        switchToFragment(fragmentId);
    }



    /**
     * A latest model stored as "BLACK_M1G" is shown as "M1"; every other name passes through
     * unchanged.
     */
    private String getLatestModelName() {
        // getLatestModel must return non-null here. The caller checks it first.
        String modelName = ConnectionHistoryManager.getInstance(this).getLatestModel().getValue("model_name");
        if(TextUtils.equals("BLACK_M1G", modelName)) {
            modelName = "M1";
        }

        return modelName;
    }

    // Play 서비스를 사용할 수 있을 때만 저장된 FCM 등록 ID를 반환
    private String getRegistrationId() {
        // Any checkPlayServices result other than 0 gives an empty id. Callers treat an empty id
        // as a reason to fetch a new token.
        int result = com.jaltato.thinkwarecloud.util.Util.checkPlayServices(this);
        String regId = "";
        if(result == 0){
            regId = getValidFcmRegId();
        }
        return regId;
    }

    /**
     * A stored token counts only if it was saved under the current versionName. After the app's
     * versionName changes this returns "", and callers fetch and store a fresh token.
     */
    private String getValidFcmRegId() {
        String registrationId = runtimeEnv.getFCMRegId();
        if(TextUtils.isEmpty(registrationId)){
            return "";
        }

        if(!TextUtils.equals(runtimeEnv.getFCMRegAppVersion(), getAppVersion()) ){
            return "";
        }

        return registrationId;
    }

    /**
     * Finds the views of the bottom connection area and wires their clicks. Row visibility is set
     * later, by the bottom bar's click handler and by setBottomConnectionControlLayout.
     */
    private void bindConnectionViews() {

        // Main Connection Button

        blackboxConnectButton = (RelativeLayout)findViewById(R.id.blackbox_connnect);
        blackboxConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectModelActivity.class);
                startActivity(intent);
            }
        });
        helpLayout = (RelativeLayout)findViewById(R.id.help_rl);

        // Model 연결 후 하단 표시
        bottomConnectionLayout = findViewById(R.id.bottom_info_connection_layout);
        bottomInfoText = findViewById(R.id.bottom_info_contents);
        connectOpenIcon= findViewById(R.id.connect_open) ;
        connectionInfoLayout = findViewById(R.id.blackbox_connection_info_layout);

        // 등록 정보가 있는 경우의 연결하기 Layout
        unconnectedLayout = findViewById(R.id.blackbox_unconnected_layout);

        // WIFI 연결하기 Layout
        wifiConnectionLayout = findViewById(R.id.blackbox_wifi_connection_layout);
        wifiConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                stopConnectAnimation();
                Intent intent = new Intent(MainActivity.this, GuideLineActivity.class);
                ModelFunction modelFunction = ModelFunction.getModelFunction(Enums.parseModel(runtimeEnv.getModelId()));
                String callType = "intent_call_wifi";
                // Models without mobile AP mode that support the communication type get the
                // other-Wi-Fi guide; all other models get the plain Wi-Fi guide. The model is
                // taken from runtimeEnv's model id, not from the live connection.
                if(modelFunction.unsupportsMobileApMode() && modelFunction.supportsCommunicationtype()) {
                    callType = "intent_call_other_wifi";
                } else
                    callType = "intent_call_wifi";
                intent.putExtra("intent_call_type", callType);

                startActivity(intent);
            }
        });

        // Mobile AP 연결 Layout
        hotspotConnectionLayout = findViewById(R.id.blackbox_hotspot_connection_layout);
        hotspotConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopConnectAnimation();
                Intent intent = new Intent(MainActivity.this, GuideLineActivity.class);
                intent.putExtra("intent_call_type", "intent_call_hotspot_connected");
                startActivity(intent);
            }
        });

        // WiFi 연결됨 Layout
        wifiConnectedLayout = findViewById(R.id.blackbox_wifi_connected_layout);
        wifiConnectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at tap time, so the disconnect dialog knows which reconnect
                // guide to open afterwards.
                stopConnectAnimation();

                Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
                showDisconnectDialog(connectionState);
            }
        });

        // Mobile AP 연결됨 Layout
        hotspotConnectedLayout = findViewById(R.id.blackbox_hotspot_connected_layout);
        hotspotConnectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionInfoLayout.clearAnimation();
                Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
                showDisconnectDialog(connectionState);
            }
        });

        // Disconnect
        disconnectLayout = findViewById(R.id.blackbox_disconnect);
        disconnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain disconnect: no guide screen follows, and the live and setting tabs are
                // disabled.
                showDisconnectDialog();
            }
        });

        // 다른 블랙박스 연결 Layout
        otherConnectLayout = findViewById(R.id.blackbox_other_connect);
        otherConnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopConnectAnimation();
                Intent intent = new Intent(MainActivity.this, SelectModelActivity.class);
                startActivity(intent);
            }
        });

        // Line Divider
        blackLine1 = findViewById(R.id.black_line_1);
        blackLine2 = findViewById(R.id.black_line_2);
        blackLine3 = findViewById(R.id.black_line_3);
        blackLine4 = findViewById(R.id.black_line_4);

        // Toggles the connection panel. If the panel is shown, it slides down and nothing else
        // happens. Otherwise the rows for the current state are made visible and the panel slides
        // up. Rows not set here keep the GONE state left by setBottomConnectionControlLayout.
        bottomConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
                connectionInfoLayout.clearAnimation();
                switch (connectionState) {
                    case ClientConnected:

                        if (connectionInfoLayout.isShown()) {
                            slideDown(connectionInfoLayout);
                            return;
                        }

                        blackLine1.setVisibility(View.VISIBLE);
                        //mobile ap -> other wifi 가능알림
                        if (ModelFunction.get().unsupportsMobileApMode()) {

                            hotspotConnectedLayout.setVisibility(View.GONE);
                        } else {
                            blackLine2.setVisibility(View.VISIBLE);
                            hotspotConnectedLayout.setVisibility(View.VISIBLE);
                        }

                        disconnectLayout.setVisibility(View.VISIBLE);
                        blackLine3.setVisibility(View.VISIBLE);
                        blackLine4.setVisibility(View.VISIBLE);

                        slideUp(connectionInfoLayout);

                        break;
                    case Connected:
                        if (connectionInfoLayout.isShown()) {
                            slideDown(connectionInfoLayout);
                            return;
                        }

                        disconnectLayout.setVisibility(View.VISIBLE);
                        wifiConnectedLayout.setVisibility(View.VISIBLE);

                        blackLine1.setVisibility(View.VISIBLE);
                        blackLine3.setVisibility(View.VISIBLE);
                        blackLine4.setVisibility(View.VISIBLE);

                        slideUp(connectionInfoLayout);
                        break;
                    case NotConnected:
                    case Connecting:
                    default:
                        if (connectionInfoLayout.isShown()) {
                            slideDown(connectionInfoLayout);
                            return;
                        } else {
                            // When runtimeEnv holds no model id, modelFunction stays null, and the
                            // hotspot row and its divider are shown as they would be for a model
                            // that supports mobile AP mode.
                            ModelFunction modelFunction = null;

                            String modelId = RuntimeEnv.getInstance(MainActivity.this).getModelId();


                            if (!TextUtils.isEmpty(modelId)) {
                                Enums.AmbaModel model = Enums.parseModel(modelId);
                                modelFunction = ModelFunction.getModelFunction(model);
                            }
                            if (modelFunction != null && modelFunction.unsupportsMobileApMode()) {
                                hotspotConnectionLayout.setVisibility(View.GONE);

                                blackLine1.setVisibility(View.VISIBLE);
                                blackLine3.setVisibility(View.VISIBLE);
                                blackLine4.setVisibility(View.VISIBLE);
                            } else {
                                blackLine1.setVisibility(View.VISIBLE);
                                blackLine2.setVisibility(View.VISIBLE);
                                blackLine3.setVisibility(View.VISIBLE);
                                blackLine4.setVisibility(View.VISIBLE);
                                hotspotConnectionLayout.setVisibility(View.VISIBLE);
                            }

                            otherConnectLayout.setVisibility(View.VISIBLE);

                            unconnectedLayout.setVisibility(View.VISIBLE);
                            wifiConnectionLayout.setVisibility(View.VISIBLE);

                            slideUp(connectionInfoLayout);
                        }
                        break;
                }
            }
        });
    }
    /**
     * Five-second countdown with one-second ticks that do nothing. When it ends, it slides the
     * panel down if the panel is still shown. SlideAnimationListener starts it when a slide-up
     * finishes.
     */
    final void startHideTimer() {

        hideTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (MainActivity.this.connectionInfoLayout.isShown()) {
                    slideDown( MainActivity.this.connectionInfoLayout);
                }
            }
        }.start();
    }
    /**
     * Moves the view down by its own height over 500 ms. fillAfter holds it at the end position
     * until onAnimationEnd clears the animation and sets it GONE, so it does not jump back to its
     * place first. Also stops the auto-hide timer.
     */
    public void slideDown(View v){
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, v.getHeight());
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation){
                v.clearAnimation();
                v.setVisibility(View.GONE);
                v.invalidate();
                bottomEmptyBackground.setVisibility(View.GONE);
                connectOpenIcon.setBackgroundResource(R.drawable.icon_connect_open);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }


        });
        v.startAnimation(animation);
        cancelHideTimer();
    }
    private void cancelHideTimer() {
        if(hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Makes the view visible before animating, so it is drawn while it moves from one height below
     * its place up to 0. The listener starts the hide timer when the slide ends.
     */
    public void slideUp(View v){
        connectOpenIcon.setBackgroundResource(R.drawable.icon_connect_close);
        bottomEmptyBackground.setVisibility(View.VISIBLE);
        v.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0, 0, v.getHeight(), 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new SlideAnimationListener(this, v));
        v.startAnimation(animation);
    }

    /**
     * Binds the tab bar, title bar and connection area, and applies the app typeface. onResume and
     * setBottomConnectionControlLayout rely on the fields filled here.
     */
    private void bindMainViews() {
        mainAreaLayout = (RelativeLayout) findViewById(R.id.main_area);
        bottomMenuLayout = (LinearLayout)findViewById(R.id.bottom_menu);
        settingMenuIcon = (ImageView)findViewById(R.id.main_layout_menu_button_setting_image);
        liveMenuIcon =(ImageView)findViewById(R.id.main_layout_menu_button_live_image);
        titleBarFrag = (TitleBarFrag) getSupportFragmentManager().findFragmentById(R.id.frag_titlebar);
        titleBarFrag.setButtons(TitleBarFrag.ButtonType.MENU, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);

        menuButtons[MAIN_MENU_CONNECT] = (LinearLayout) findViewById(R.id.main_layout_menu_button_record_list);
        menuButtons[MAIN_MENU_LIVE] = (LinearLayout) findViewById(R.id.main_layout_menu_button_live);
        menuButtons[MAIN_MENU_SETTING] = (LinearLayout) findViewById(R.id.main_layout_menu_button_setting);
        for (LinearLayout menuButton : menuButtons) {
            menuButton.setOnClickListener(this);
        }
        // Disabled until setConnectMenuEnabled, onAmbaStateChanged or onResume enables them
        // according to network and connection state.
        menuButtons[MAIN_MENU_LIVE].setEnabled(false);
        menuButtons[MAIN_MENU_SETTING].setEnabled(false);

        bottomEmptyBackground = findViewById(R.id.bottom_connection_empty_background);

        // Connection Object Bind to ID.
        bindConnectionViews();
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // Applies runtimeEnv's typeface to every view under the decor view at the time of this
        // call.
        applyTypefaceRecursive(rootView);
    }



    /**
     * Fetches the instance token asynchronously. On success, a non-empty token is stored together
     * with the current app version, which getValidFcmRegId checks later, and is then sent to the
     * server. No failure listener is added, so a failed fetch stores and sends nothing.
     */
    private void requestFcmToken() {

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // Get new Instance ID token
                fcmRegId = instanceIdResult.getToken();

                if (!TextUtils.isEmpty(fcmRegId)) {
                    Logger.d(TAG,"regId : " + fcmRegId);
                    runtimeEnv.setFCMRegId(fcmRegId);
                    runtimeEnv.setFCMRegAppVersion(getAppVersion());

                    // FCM Push Token to Server.
                    requestPushNotificationSet(fcmRegId);
                }
            }
        });
    }

    /**
     * Returns the versionName of this package, or "" if the lookup throws NameNotFoundException.
     * It is compared with the version saved alongside the push token.
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * On confirm (BUTTON_2) it disconnects and disables the live and setting tabs, which also
     * returns to the connect tab. Cancel only closes the dialog, and a touch outside does not
     * close it.
     */
    protected void showDisconnectDialog(){

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.disconnect_dialog_title);
        dialog.setMainText(R.string.disconnect_message);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex position) {
                if(position == DialogBase.ButtonIndex.BUTTON_2) {
                    AmbaConnection.getInstance().disconnect();
                    setConnectMenuEnabled(false);
                }
                return true;
            }
        });
        dialog.show();
    }
    /**
     * Same dialog, but after disconnecting it opens a reconnect guide: the Wi-Fi guide if the
     * given state was Connected, the hotspot guide if it was ClientConnected, and no guide for any
     * other state.
     */
    protected void showDisconnectDialog(final Enums.AmbaConnectionState connectionState) {

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.disconnect_dialog_title);
        dialog.setMainText(R.string.disconnect_message);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex position) {
                if(position == DialogBase.ButtonIndex.BUTTON_2) {
                    AmbaConnection.getInstance().disconnect();

                    if(connectionState == Enums.AmbaConnectionState.Connected) {
                        Intent intent = new Intent(MainActivity.this, GuideLineActivity.class);
                        intent.putExtra("intent_call_type", "intent_call_wifi");
                        startActivity(intent);
                    } else if(connectionState == Enums.AmbaConnectionState.ClientConnected) {
                        Intent intent = new Intent(MainActivity.this, GuideLineActivity.class);
                        intent.putExtra("intent_call_type", "intent_call_hotspot");
                        startActivity(intent);
                    }

                }
                return true;
            }
        });
        dialog.show();

    }




    /*** 전체 진행바 표시가 차단되지 않았을 때만 표시한다 */
    public void showFullProgress() {
        if (!fullProgressBlocked) {
            // Sending message 20 runs the dialog call on the main thread, whichever thread calls
            // this method.
            mainHandler.sendEmptyMessage(20);
        }
    }

    public void hideFullProgress() {
        // Message 21 dismisses the dialog. It does not check fullProgressBlocked, so a dismiss is
        // always sent.
        mainHandler.sendEmptyMessage(21);
    }

    /**
     * Called from the network callback thread, from NetworkTask and from the disconnect dialog, so
     * the view work is posted to mainHandler. Disabling also selects and highlights the connect
     * tab; enabling leaves the current tab as it is.
     */
    private void setConnectMenuEnabled(final boolean enabled) {
        Runnable menuTask = new Runnable() {
            @Override
            public void run() {
                menuButtons[MAIN_MENU_LIVE].setEnabled(enabled);
                menuButtons[MAIN_MENU_SETTING].setEnabled(enabled);

                if(!enabled) {
                    setMenuButtonStatus(MAIN_MENU_CONNECT);
                    selectMenu(MAIN_MENU_CONNECT,false);
                }

            }
        };
        mainHandler.post(menuTask);
    }

    /**
     * True if the uuid appears in the last server blackbox list. False while that list is null or
     * empty, for example before the first BlackboxListWorker reply.
     */
    private boolean isBlackboxRegistered(String uuid){
        if(blackboxList != null && blackboxList.size() > 0){
            for(BlackboxListEntry entry: blackboxList){
                if(entry.getValue("uuid").equals(uuid)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the bottom connection controls only when neither the connect button nor the bottom
     * bar is visible, so a bar that is already drawn is left alone. Called at the end of onResume.
     */
    private void updateBottomLayout() {
        boolean connectButtonIsShown = false;
        if(blackboxConnectButton.getVisibility() == View.VISIBLE)
            connectButtonIsShown = true;


        boolean bottomConnectionIsShown = false;
        if(bottomConnectionLayout.getVisibility() == View.VISIBLE)
            bottomConnectionIsShown = true;


        if(!connectButtonIsShown && !bottomConnectionIsShown) {
            Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
            setBottomConnectionControlLayout(connectionState);
        }
    }

    //선택된 모델의 펌웨어 파일 존재 여부 확인
    private boolean isFirmwareFileExist(String fileUri) {
        // Looks in a per-model folder whose path is getFirmwareDir() followed by the model id.
        // Returns false whenever the base folder is missing. With an empty fileUri, any .zip in
        // the model folder whose version characters equal "01" counts as a match.
        Enums.AmbaModel modelId = ambaConnection.getModelId();

        String dirPath = AmbaFile.getFirmwareDir();
        File dir = new File(dirPath);
        if(!dir.exists()) {
            Logger.d(TAG,"isExistFile() : not exist dir");
            return false;
        }

        File[] fileList= null;
        if(TextUtils.isEmpty(fileUri)) {
            dir = new File(dirPath + modelId);
            if(!dir.exists()) {
                Logger.d(TAG,"isExistFile() : not exist dir");
                return false;
            }

            fileList = dir.listFiles();
            for(int i=0; i<fileList.length; ++i) {
                String fileName = fileList[i].getName();
                if(fileName.contains(".zip")) {
                    int index = fileName.indexOf(".zip");
                    String fileExtension = fileName.substring(index);
                    // The two characters taken sit five and four places before ".zip". For
                    // "model_01v10.zip", index is 11 and substring(6, 8) is "01".
                    String hwVersion = fileName.substring(index - 5, index - 3);

                    if(TextUtils.equals(hwVersion, "01")) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // With a URL only its file name is used. The name must contain the model id in lower
            // case, and a file of the same name must exist in the model folder.
            File file = new File(fileUri);
            if(file.getName().contains(modelId.toString().toLowerCase())) {
                dir = new File(dirPath + modelId);
            } else {
                dir = null;
            }

            if(dir != null && dir.exists()) {
                String path = dir + "/" + file.getName();
                File storedFile = new File(path);
                if(storedFile.exists()) {
                    return true;
                } else {
                    Logger.d(TAG,"isExistFile() : not exist dir");
                    return false;
                }
            }
            Logger.d(TAG,"isExistFile() : not exist dir");
            return false;

        }
    }
    /**
     * Static, so other screens can rename a device without this activity. It writes the Base64
     * form of nickName, the form getDisplayName decodes, into every list entry with that uuid. An
     * empty uuid or nickname, or a list that is null or empty, changes nothing.
     */
    public static void changeDeviceName(String uuid, String nickName) {
        if(TextUtils.isEmpty(uuid) || TextUtils.isEmpty(nickName)){ return;}

        if(blackboxList != null && blackboxList.size() > 0){
            for (Iterator<BlackboxListEntry> iter = blackboxList.iterator(); iter.hasNext();){

                BlackboxListEntry entry = iter.next();
                if(uuid.equals(entry.getValue("uuid"))){
                    byte[] nicknameBytes = Base64.encode(nickName.getBytes(),0);
                    entry.setValue("nickname", new String(nicknameBytes));
                }

            }
        }
    }




    /**
     * Needed for DialogInterface.OnCancelListener. This activity is passed to
     * ProgressDialogUtility.showProgressDialog, and a cancel from there has no effect.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }
    /**
     * Finishes a slide-up: it clears the animation and, if the panel is still shown, starts the
     * five-second hide timer.
     */
    private class SlideAnimationListener implements Animation.AnimationListener {
        MainActivity activity;
        View v;

        public SlideAnimationListener(MainActivity activity, View v){
            this.activity = activity;
            this.v = v;
        }

        @Override
        public void onAnimationEnd(Animation animation){

            v.clearAnimation();
            v.invalidate();
            if (activity.connectionInfoLayout.isShown()) {
                activity.startHideTimer();
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }
    /**
     * Called before a panel row leaves for another screen. It stops the slide, hides the
     * background and resets the toggle icon, but leaves the panel's own visibility unchanged.
     */
    private void stopConnectAnimation() {
        connectionInfoLayout.clearAnimation();
        bottomEmptyBackground.setVisibility(View.GONE);
        connectOpenIcon.setBackgroundResource(R.drawable.icon_connect_open);
    }
    /**
     * Hides every connection control and the help overlay, then, on the connect tab only, shows
     * the bar for the given state. NotConnected and Connecting show a bar naming the latest model
     * when history has one; otherwise they show the connect button and, until it is closed once,
     * the help overlay. Connected and ClientConnected each set their own bar colour, label and
     * disconnect style.
     */
    public void setBottomConnectionControlLayout(Enums.AmbaConnectionState connectionState) {
        setVisibleBottomConnectionControllLayout(View.GONE);

        if (currentMenu != MAIN_MENU_CONNECT) {
            return;
        }

        switch (connectionState) {
            case NotConnected:
            case Connecting:
                if(ConnectionHistoryManager.getInstance(this).getLatestModel() != null){
                    bottomConnectionLayout.setBackgroundResource(R.color.color_929292);
                    bottomInfoText.setText(getResources().getString(R.string.str_main_bottom_unconnected)+" "+getLatestModelName());
                    bottomConnectionLayout.setVisibility(View.VISIBLE);
                }
                else{
                    bottomConnectionLayout.setVisibility(View.GONE);
                    blackboxConnectButton.setVisibility(View.VISIBLE);

                    // The overlay stays until its close button is tapped. That stores
                    // setHelpGuideDisplay(true), so this check skips the overlay afterwards.
                    if (!runtimeEnv.isHelpGuideDisplay()) {
                        setHelpLayoutVisibility(View.VISIBLE);
                        ImageView helpCloseButton = (ImageView) findViewById(R.id.help_close);
                        helpCloseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setHelpLayoutVisibility(View.GONE);
                                runtimeEnv.setHelpGuideDisplay(true);
                            }
                        });
                    }
                }
                break;
            case Connected:
                bottomConnectionLayout.setVisibility(View.VISIBLE);
                bottomConnectionLayout.setBackgroundResource(R.color.color_3898d3);
                // getDisplayName(true) can use the server nickname. If the list arrives later,
                // onListCompleted rewrites this text while Connected.
                bottomInfoText.setText(getResources().getString(R.string.str_main_bottom_connected_hotspot)+" "+getDisplayName(true));

                disconnectLayout.setBackgroundResource(R.drawable.selector_nor_2679c1_pre_165d9a);


                break;

            case ClientConnected:
                bottomConnectionLayout.setVisibility(View.VISIBLE);
                bottomConnectionLayout.setBackgroundResource(R.color.color_ff9d22);
                bottomInfoText.setText(getResources().getString(R.string.str_main_bottom_connected_wifi)+" "+getDisplayName(false));
                disconnectLayout.setBackgroundResource(R.drawable.selector_nor_d9730f_pre_a75402);
                break;
            default:
                break;
        }
    }

    public void setHelpLayoutVisibility(int visibility) {
        helpLayout.setVisibility(visibility);
    }
    /**
     * Applies one visibility to the whole connection area: panel rows, dividers, bar, connect
     * button, background and help overlay. It is used with GONE before each rebuild and whenever
     * stackFragment pushes a fragment.
     */
    public void setVisibleBottomConnectionControllLayout(int visibility) {
        connectionInfoLayout.setVisibility(visibility);
        unconnectedLayout.setVisibility(visibility);
        wifiConnectedLayout.setVisibility(visibility);
        hotspotConnectedLayout.setVisibility(visibility);
        disconnectLayout.setVisibility(visibility);
        otherConnectLayout.setVisibility(visibility);
        blackboxConnectButton.setVisibility(visibility);
        bottomConnectionLayout.setVisibility(visibility);
        bottomEmptyBackground.setVisibility(visibility);
        blackLine1.setVisibility(visibility);
        blackLine2.setVisibility(visibility);
        blackLine3.setVisibility(visibility);
        blackLine4.setVisibility(visibility);

        setHelpLayoutVisibility(visibility);
    }

    /**
     * Returns the first stored Wi-Fi terms entry, or null when the list is null or empty.
     */
    private WifiConnectedTermsEntry getPendingWifiTerms() {
        ArrayList<WifiConnectedTermsEntry> termsList = ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).getWifiConnectedTermsList();
        if(termsList != null && termsList.size() > 0) {
            Log.d(TAG, "미등록된 약관동의 갯수 : " + termsList.size());
            return termsList.get(0);
        }
        return null;
    }


    /**
     * Works on the head of connectionHistory, one entry per call, and only when no other dialog is
     * open. Models that are already registered or not cloud-capable are dropped without a dialog.
     * Otherwise the user either declines, which deletes the stored entry, or confirms, which
     * requests terms info with header properties, so a "Y" reply registers the device through
     * requestBlackboxCreate.
     */
    private void showTermsRegistrationDialog() {
        if (currentDialog != null ) return;

        if ( connectionHistory != null && !connectionHistory.isEmpty() ) {
            final String modelName = connectionHistory.get(0).getValue("model_name");
            final String modelUuid = connectionHistory.get(0).getValue("model_uuid");

            // A model that is already registered, or not cloud-capable, gets no dialog. Its
            // entry is deleted instead, from storage and from the list in memory.
            if (isBlackboxRegistered(modelUuid)) {
                ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).deleteConnectionHistory(modelUuid);
                connectionHistory.remove(0);
                return;
            }

            if(!Util.isSupportCloudFunctionModel(MainActivity.this,modelName)) {
                ConnectionHistoryManager.getInstance(DashcamApplication.getContext()).deleteConnectionHistory(modelUuid);
                connectionHistory.remove(0);
                return;
            }


            currentDialog = new MessageDialog(this);
            currentDialog.setTitle(R.string.information);
            String text = String.format(getString(R.string.dialog_terms_registration_confirm), modelName);
            currentDialog.setMainText(text);
            currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1,R.string.button_regist_cancel);
            currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2,R.string.btn_confirm);
            currentDialog.setListener(new DialogListener() {
                @Override
                public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {

                    // Declining drops this model from memory and from storage, then re-queues code
                    // 08. processPopupQueue only removes that code, so the next history entry
                    // waits for the next call of this method.
                    if(button == ButtonIndex.BUTTON_1) {
                        if (!connectionHistory.isEmpty()) {
                            connectionHistory.remove(0);
                        }
                        ConnectionHistoryManager.getInstance(MainActivity.this).deleteConnectionHistory(modelUuid);
                        dialog.dismiss();
                        currentDialog = null;
                        addPopupQueue(popupCodeTermsRegistration);
                        processPopupQueue();
                    }
                    else if(button == ButtonIndex.BUTTON_2) {
                        // Confirming keeps the stored entry. It is deleted when
                        // BlackboxCreateWorker reports result "000".
                        if (!connectionHistory.isEmpty()) {
                            connectionHistory.remove(0);
                        }

                        if(Util.isSupportCloudFunctionModel(DashcamApplication.getContext(),modelName))
                            requestLocationTermsInfo(modelUuid, runtimeEnv.getDeviceUUID(),modelName,true);
                    }

                    currentDialog = null;
                    if(!popupQueue.isEmpty() && TextUtils.equals(popupQueue.get(0).getString("message"), popupCodeTermsRegistration)) {
                        popupQueue.remove(0);
                    }
                    return true;
                }
            });
            currentDialog.show();
            // This dialog is not shown from the queue, so on show and on close it removes the
            // queue head only when that is a terms-registration entry; other popups stay queued.
            if(!popupQueue.isEmpty() && TextUtils.equals(popupQueue.get(0).getString("message"), popupCodeTermsRegistration)) {
                popupQueue.remove(0);
            }
        }

    }


    // 약관동의 정보 가져오기
    private void requestLocationTermsInfo(String uuid, String devicePhoneID,String modelName,boolean isLocationInfoSendRequired) {
        // Asks for a device's terms agreement, sending its uuid and the clipped phone id. When
        // isLocationInfoSendRequired is true, uuid and model also go into header properties.
        // onListCompleted reads them back from the request to call requestBlackboxCreate or to
        // pass them to AcceptTermsActivity.
        String url = String.format(getResources().getString(R.string.request_agree_info_location_terms), RequestHelper.getServerUrl());


        Map<String,String> map = new HashMap<>();
        try {
            map.put("uuid",uuid);
            map.put("phoneId",com.jaltato.thinkwarecloud.util.Util.clippingText(devicePhoneID));
        }catch (Exception e){
            e.printStackTrace();
        }
        String json = JsonUtil.mapToJsonString(map);
        HashMap<String,String> headerPropertyMap = new HashMap<>();

        if(isLocationInfoSendRequired) {
            headerPropertyMap.put("uuid", uuid);
            headerPropertyMap.put("model", modelName);
        }

        RequestHelper.requestSgw("location.getlocagreeinfo", url, json, MainActivity.this, headerPropertyMap ,mainHandler);
    }

    /**
     * Shows the warning without checking currentDialog, and replaces any dialog reference held
     * there. A ticked box stores setPopupWifiRestrict(true), which onCreate, onResume and
     * onAmbaStateChanged test before queuing code 09. The queue head is removed right after show.
     */
    protected void showWifiRestrictPopup() {
        ModelFunction.get();

        currentDialog = new MessageDialog(this);
        currentDialog.setTitle(R.string.msg_adas_rec_warning_title);
        currentDialog.setMainText(R.string.dialog_wifi_restrict_warning_message);
        currentDialog.setSubLeftText(R.string.dialog_wifi_restrict_subtext);

        currentDialog.setSubLeftTextSize(getResources().getDimensionPixelSize(R.dimen.y36));
        currentDialog.setSubLeftTextLineSpacing(getResources().getDimensionPixelSize(R.dimen.y3));

        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        currentDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        currentDialog.setUseCheck(true);
        currentDialog.setCheckLabel(R.string.common_popup_not_show_again);
        currentDialog.setListener(new DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
                MessageDialog dlg = (MessageDialog) dialog;
                if (dlg.isChecked()) {
                    runtimeEnv.setPopupWifiRestrict(true);
                }
                dialog.cancel();

                currentDialog = null;

                return true;
            }
        });
        currentDialog.show();

        if(!popupQueue.isEmpty()) {
            popupQueue.remove(0);
        }
    }


    /**
     * Shows nothing if a dialog is open or the device is NotConnected. In those cases the code
     * stays at the head and a later processPopupQueue retries it, for example in onResume.
     * Confirming moves to the connect tab and stacks WifiSettingFrag.
     */
    private void showChangePasswordDialog() {
        if (currentDialog != null) return;

        //연결상태 유무체크
        Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
        if(connectionState.equals(Enums.AmbaConnectionState.NotConnected)) return;

        currentDialog = new MessageDialog(this);
        currentDialog.setTitle(R.string.str_request_change_of_password_title);
        currentDialog.setMainText(R.string.str_request_change_of_password_1);


        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        currentDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);

        currentDialog.setListener(new DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
                if(button == ButtonIndex.BUTTON_1) {
                    selectMenu(MAIN_MENU_CONNECT, false);
                    setMenuButtonStatus(MAIN_MENU_CONNECT);
                    WifiSettingFrag frag = new WifiSettingFrag();
                    stackFragment(frag);
                    dialog.cancel();
                    currentDialog = null;
                    return true;
                }
                currentDialog = null;
                if(!popupQueue.isEmpty()) {
                    popupQueue.remove(0);
                }
                return true;
            }
        });
        currentDialog.show();
        if(!popupQueue.isEmpty()) {
            popupQueue.remove(0);
        }
    }

    /**
     * Opened for code 04, when a newer firmware passes the version check but is not stored yet.
     * Confirm opens the setting tab with FirmwareDownloadFrag. Cancel refreshes the device Wi-Fi
     * info and, if the cached password is then empty, queues the password popup.
     */
    private void showSignificantDialog() {
        if (currentDialog != null) return;

        currentDialog = new MessageDialog(this);
        currentDialog.setTitle(R.string.menu_notification);
        currentDialog.setMainText(R.string.str_siginificant_dailog_popup_1);
        currentDialog.setSubCenterText(R.string.str_siginificant_dialog_popup_2);
        currentDialog.setBottomText(R.string.str_siginificant_dialog_popup_3);

        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2,R.string.btn_confirm);
        currentDialog.setListener(new DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
                if(button == ButtonIndex.BUTTON_2) {

                    setMenuButtonStatus(MAIN_MENU_SETTING);
                    selectMenu(MAIN_MENU_SETTING, false);
                    FirmwareDownloadFrag frag = new FirmwareDownloadFrag();
                    stackFragment(frag);
                    dialog.dismiss();
                } else if(button == ButtonIndex.BUTTON_1) {
                    updateWifiInfoThen(new AmbaResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if(TextUtils.isEmpty(ambaConnection.getCachedWifiStatus().password)) {
                                addPopupQueue(popupCodePassword);
                                processPopupQueue();
                                dialog.cancel();
                            }
                        }
                    });
                }
                currentDialog = null;
                return true;
            }
        });
        currentDialog.show();
        if(!popupQueue.isEmpty()) {
            popupQueue.remove(0);
        }
    }

    /**
     * One-button notice. It is queued as code 20 after onAmbaStateChanged or onResume has
     * disconnected a model that Util.isSupportModel rejects.
     */
    public void showNotSupportModelDialog() {
        if (currentDialog != null) return;

        currentDialog = new MessageDialog(MainActivity.this);
        currentDialog.setUseCheck(false);
        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        currentDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);

        currentDialog.setTitle(R.string.information);
        currentDialog.setMainText(R.string.str_unsupported_model);
        currentDialog.setListener(new DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
                if (button == ButtonIndex.BUTTON_1) {
                    dialog.dismiss();
                }
                currentDialog = null;
                // Its own entry went when it was shown; only a repeat of it is dropped here.
                if(!popupQueue.isEmpty() && TextUtils.equals(popupQueue.get(0).getString("message"), popupCodeNotSupported)) {
                    popupQueue.remove(0);
                }
                return true;
            }
        });
        currentDialog.show();
        if(!popupQueue.isEmpty()) {
            popupQueue.remove(0);
        }
    }


    /**
     * Runs for code 03 when a device is Connected or ClientConnected. It compares the device
     * version and local_id with each row of the local firmware table for that model, and asks
     * FirmwareManager to offer the upgrade for each row that passes. Rows that fail, an empty
     * table, and the upgrade dialog's button all lead to a Wi-Fi refresh that queues the password
     * popup when the cached password is empty.
     */
    private void checkFirmwareUpdate() {
        Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
        if(connectionState.equals(Enums.AmbaConnectionState.Connected) || connectionState.equals(Enums.AmbaConnectionState.ClientConnected)) {

            final AmbaSetting setting = ambaConnection.getSetting().getCopy();

            Logger.d("FirmwareUpdate", "Connected");
            StringBuffer sb = new StringBuffer();
            sb.append("name").append(" == ")
                    .append("'" + ambaConnection.getModelId().toString() + "'");

            ArrayList<HashMap<String, String>> items = DatabaseManager.getSingleton(MainActivity.this).requestDataBase(DatabaseManager.SELECT_FIRMWARE, sb.toString());

            if (items == null || items.isEmpty()) {
                Logger.d("FirmwareUpdate","DB == null");
                updateWifiInfoThen(new AmbaResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if(TextUtils.isEmpty(AmbaConnection.getInstance().getCachedWifiStatus().password)) {
                            addPopupQueue(popupCodePassword);
                            processPopupQueue();
                        }
                    }
                });


                if(!popupQueue.isEmpty()) {
                    popupQueue.remove(0);
                }
                return;
            }
            Logger.d("FirmwareUpdate","DB size = " + items.size());

            for (int i = 0; i < items.size(); i++) {
                String dbversion = items.get(i).get("version");
                String user_local_id = "";
                try {
                    user_local_id = items.get(i).get("local_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String connection_local_id = String.valueOf(setting.get_local_id());

                String connectionBbVersion = setting.get_version();
                Logger.d("FirmwareUpdate","dbversion = " + dbversion + "\nConnection Version = " + connectionBbVersion);

                // Every "v" is removed before comparison, so "v1.02" becomes "1.02".
                if(connectionBbVersion.contains("v")) {
                    connectionBbVersion = connectionBbVersion.replace("v","");
                }

                // 버전 비교 및 Setting의 local_id와 DB의 local_id 비교
                if (Util.compareToFirmwareVersion(connectionBbVersion,dbversion) && TextUtils.equals(connection_local_id, user_local_id)) {
                    Logger.d("FirmwareUpdate","askUpgrade");
                    FirmwareManager.getInstance().askUpgrade(MainActivity.this, false,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateWifiInfoThen(new AmbaResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if(TextUtils.isEmpty(ambaConnection.getCachedWifiStatus().password)) {
                                        addPopupQueue(popupCodePassword);
                                        processPopupQueue();
                                    }
                                }
                            });
                        }
                    });
                }
                else {
                    updateWifiInfoThen(new AmbaResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if(TextUtils.isEmpty(ambaConnection.getCachedWifiStatus().password)) {
                                addPopupQueue(popupCodePassword);
                                processPopupQueue();

                            }
                        }
                    });
                }
            }
        }

        // Removes the head on this path; the empty-table path above removed it before returning.
        // Clearing firmwareUpdatePending stops onResume from running the check again.
        if(!popupQueue.isEmpty()) {
            popupQueue.remove(0);
        }
        firmwareUpdatePending = false;
    }

    /**
     * Decides which firmware popup to queue. In the Connected state it fetches the latest version
     * for the model. In the callback it queues code 04 when that version passes the comparison and
     * no matching file is stored, or 03 when one is stored. When the comparison fails, the local
     * firmware table decides between 03 and a Wi-Fi refresh that may queue the password popup. A
     * new version is also recorded once as a notification row and announced with an ACTION_PUSH
     * broadcast.
     */
    private void requestFirmwareVersion() {

        //펌웨어 최신버전 호출
        final Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
        // Handler() binds to the looper of the calling thread. It is passed to
        // requestRecentVersion together with the callback below.
        Handler handler = new Handler();

        // Only the Connected state asks the server for the latest version. The ClientConnected
        // branch below relies solely on rows already in the local table, read with request code
        // SELECT_FIRMWARE.
        if(connectionState.equals(Enums.AmbaConnectionState.Connected)) {

            Logger.d("MainActivity","requestFirmwareVersion() : current Connection state is " + connectionState);

            final FirmwareManager firmwareManager = FirmwareManager.getInstance();
            final AmbaSetting setting = ambaConnection.getSetting().getCopy();

            firmwareManager.requestRecentVersion(handler,ambaConnection.getModelId(),new Runnable(){
            @Override
            public void run() {
                String firmwareUrl = firmwareManager.getFirmwareUrl(ambaConnection.getModelId());
                String remoteVersion = firmwareManager.getRemoteVersion(ambaConnection.getModelId());
                String version = setting.get_version();

                if(version.contains("v")) {
                    version = version.replace("v","");
                }


                // A null URL or an empty remote version ends the callback without queuing
                // anything.
                if (firmwareUrl == null) {
                    return;
                }

                if(remoteVersion == null || remoteVersion.isEmpty()) {return;}

                if (Util.compareToFirmwareVersion(version, remoteVersion)) {
                    // isFirmwareFileExist checks the model folder for a file with the URL's name.
                    // If it is absent the user is pointed to the download (04); if present, to the
                    // upgrade (03).
                    if (!isFirmwareFileExist(firmwareUrl)) {
                        // DB에 이미 추가됐는지 확인
                        StringBuffer sb = new StringBuffer()
                                .append("blackbox_model").append(" == ").append("'" + ambaConnection.getModelId().toString() + "'")
                                .append(" AND ").append("firmware_version").append(" == ").append("'" + remoteVersion + "'");
                        // The notification row is looked up by model and version, so each remote
                        // version is recorded once. trimOldDbRecords runs before the insert to
                        // keep the table under its cap.
                        ArrayList<HashMap<String, String>> items = DatabaseManager.getSingleton(MainActivity.this).requestDataBase(DatabaseManager.SELECT_NOTIFICATION, sb.toString());

                        if (items == null || items.isEmpty()) {
                            trimOldDbRecords();
                            insertFirmwareNotification(ambaConnection.getModelId().toString(), remoteVersion);
                            Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_PUSH");
                            sendBroadcast(intent);
                        }
                        addPopupQueue(popupCodeFirmwareDownload);
                    } else {
                        addPopupQueue(popupCodeFirmwareUpgrade);
                    }
                    processPopupQueue();
                } else {
                    //update ver. Check By DB
                    StringBuffer firmwareQuery = new StringBuffer();
                    firmwareQuery.append("name").append(" == ")
                            .append("'" + ambaConnection.getModelId().toString() + "'");

                    ArrayList<HashMap<String, String>> firmwareItems = DatabaseManager.getSingleton(MainActivity.this).requestDataBase(DatabaseManager.SELECT_FIRMWARE, firmwareQuery.toString());

                    if (firmwareItems == null || firmwareItems.isEmpty()) {
                        StringBuffer sb = new StringBuffer()
                                .append("blackbox_model").append(" == ").append("'" + ambaConnection.getModelId().toString() + "'")
                                .append(" AND ").append("firmware_version").append(" == ").append("'" + remoteVersion + "'");
                        ArrayList<HashMap<String, String>> items = DatabaseManager.getSingleton(MainActivity.this).requestDataBase(DatabaseManager.SELECT_NOTIFICATION, sb.toString());

                        if (items == null || items.isEmpty()) {
                            if (Util.compareToFirmwareVersion(version, remoteVersion)) {
                                trimOldDbRecords();
                                insertFirmwareNotification(ambaConnection.getModelId().toString(), remoteVersion);
                                Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_PUSH");
                                sendBroadcast(intent);
                            }
                        }
                        updateWifiInfoThen(new AmbaResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                if(TextUtils.isEmpty(AmbaConnection.getInstance().getCachedWifiStatus().password)) {
                                    addPopupQueue(popupCodePassword);
                                    processPopupQueue();
                                }
                            }
                        });

                    } else {
                        for(int i=0; i<firmwareItems.size(); ++i){

                            String dbversion = firmwareItems.get(i).get("version");
                            String user_local_id = "";
                            try {
                                user_local_id = firmwareItems.get(i).get("local_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String connection_local_id = String.valueOf(setting.get_local_id());


                            if (Util.compareToFirmwareVersion(version,dbversion) && TextUtils.equals(connection_local_id, user_local_id)) {

                                StringBuffer sb = new StringBuffer()
                                        .append("blackbox_model").append(" == ").append("'" + ambaConnection.getModelId().toString() + "'")
                                        .append(" AND ").append("firmware_version").append(" == ").append("'" + remoteVersion + "'");
                                ArrayList<HashMap<String, String>> items = DatabaseManager.getSingleton(MainActivity.this).requestDataBase(DatabaseManager.SELECT_NOTIFICATION, sb.toString());

                                if (items == null || items.isEmpty()) {
                                    if (Util.compareToFirmwareVersion(version, remoteVersion)) {
                                        trimOldDbRecords();
                                        insertFirmwareNotification(ambaConnection.getModelId().toString(), remoteVersion);
                                        Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_PUSH");
                                        sendBroadcast(intent);
                                    }
                                }

                                // Even when a stored firmware row qualifies, code 03 is queued
                                // only if the notification_firmware preference is on.
                                if(runtimeEnv.getBooleanPref("notification_firmware")) {
                                    addPopupQueue(popupCodeFirmwareUpgrade);
                                    processPopupQueue();
                                }

                            } else {
                                updateWifiInfoThen(new AmbaResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if(TextUtils.isEmpty(AmbaConnection.getInstance().getCachedWifiStatus().password)) {
                                            addPopupQueue(popupCodePassword);
                                            processPopupQueue();

                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        } else if(connectionState.equals(Enums.AmbaConnectionState.ClientConnected)) {

            final AmbaSetting setting = ambaConnection.getSetting().getCopy();
            String version = setting.get_version();

            if(version.contains("v")) {
                version = version.replace("v","");
            }



            StringBuffer sb = new StringBuffer();
            sb.append("name").append(" == ")
                    .append("'" + ambaConnection.getModelId().toString() + "'");

            ArrayList<HashMap<String, String>> items = DatabaseManager.getSingleton(MainActivity.this).requestDataBase(DatabaseManager.SELECT_FIRMWARE, sb.toString());

            if (items == null || items.isEmpty()) {
                updateWifiInfoThen(new AmbaResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if(TextUtils.isEmpty(AmbaConnection.getInstance().getCachedWifiStatus().password)) {
                            addPopupQueue(popupCodePassword);
                            processPopupQueue();
                        }
                    }
                });

                return;
            }

            // The loop overwrites dbversion and user_local_id on every row, so only the last row's
            // values reach the comparison below.
            String dbversion = "";
            String user_local_id = "";
            for (int i = 0; i < items.size(); i++) {
                dbversion = items.get(i).get("version");
                try {
                    user_local_id = items.get(i).get("local_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // In the test below && binds tighter than ||, so it reads (version check && same
            // local_id) || notification_firmware. With that preference on, code 03 is queued even
            // when versions or ids do not match.
            String connection_local_id = String.valueOf(setting.get_local_id());
            //펌웨어 업그레이드(버전비교, Setting의 local_id와 DB의 local_id가 동일함)

            if (Util.compareForcedUpgradeVersion(dbversion, version) && TextUtils.equals(connection_local_id, user_local_id) || runtimeEnv.getBooleanPref("notification_firmware")) {
                addPopupQueue(popupCodeFirmwareUpgrade);
                processPopupQueue();
            }

        } else if(connectionState.equals(Enums.AmbaConnectionState.NotConnected) ) {

        }
    }
    /**
     * Fetches all notification rows (null filter). Below 50 rows it does nothing; from 50 rows on
     * it deletes by index as deleteExcessRecords describes.
     */
    private void trimOldDbRecords() {

      ArrayList<HashMap<String, String>> items = databaseManager.requestDataBase(DatabaseManager.SELECT_NOTIFICATION, null);

        if(items == null || items.size() < recordLimit){
            return;
        }
        deleteExcessRecords(items);

    }

    /**
     * Deletes rows from the end of the list down to index 49, because the loop runs while i > 48,
     * so 49 rows remain. For example, 53 rows lose indices 52, 51, 50 and 49, and exactly 50 rows
     * lose only index 49. Which rows are deleted depends on the order SELECT_NOTIFICATION returns.
     */
    private void deleteExcessRecords(ArrayList<HashMap<String, String>> items) {
        for(int i = items.size() - 1; i > recordLimit - 2  ; i--){
            databaseManager.requestDataBase(DatabaseManager.DELETE_NOTIFICATION, items.get(i).get("_id"));
        }
    }


    /**
     * Stores one notification row for a model and firmware version, marked is_new "Y" and stamped
     * with the local time as a 14-digit yyyyMMddHHmmss string. requestFirmwareVersion looks up
     * this model-and-version pair before inserting.
     */
    private void insertFirmwareNotification(String modelId, String version) {

        PushFirmwareEntry pushFirmwareEntry = new PushFirmwareEntry();
        pushFirmwareEntry.setValue("type", "00");
        pushFirmwareEntry.setValue("title", modelId);
        pushFirmwareEntry.setValue("message", getString(R.string.notification_firmware_title));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date today = Calendar.getInstance().getTime();
        String dateTime = dateFormat.format(today);
        pushFirmwareEntry.setValue("dateTime", dateTime);
        pushFirmwareEntry.setValue("blackbox_model", modelId);
        pushFirmwareEntry.setValue("firmware_version", version);
        pushFirmwareEntry.setValue("is_new", "Y");

        databaseManager.requestDataBase(DatabaseManager.INSERT_NOTIFICATION, pushFirmwareEntry);
    }

    /**
     * Appends a code unless an equal code is already anywhere in the queue, so each code is held
     * at most once and first arrival sets the order. It shows nothing itself; callers follow with
     * processPopupQueue when they want the code handled now.
     */
    private void addPopupQueue(String message) {
        Logger.d(TAG,"addPopupQueue() : message = " + message);

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        boolean isExist = false;

        for(int i=0; i<popupQueue.size(); i++){
            if(TextUtils.equals(popupQueue.get(i).getString("message"),message)){
                Logger.d(TAG,"addPopupQueue() : already exist = " + message);
                isExist = true;
            }
        }

        if(!isExist){
            popupQueue.add(bundle);
            Logger.d(TAG,"addPopupQueue() : Current Size = " + popupQueue.size());
        }

    }

    /**
     * Acts only on the head of the queue. Dialog cases remove the head right after show. Request,
     * activity and drop cases remove it themselves. A show method that returns early because a
     * dialog is open or the state does not fit leaves the head in place, so the next call retries
     * it; onResume makes that call when currentDialog is null.
     */
    private void processPopupQueue() {
        if(!popupQueue.isEmpty()) {
            Bundle bundle = popupQueue.get(0);
            String msg = bundle.getString("message");

            // String switch; the case labels are the constant popup-code fields declared above.
            switch(msg) {
                case popupCodeRestriction:
                    showRestrictionPopup();
                    break;
                case popupCodeFirmwareUpgrade:
                    // Code 03 opens no dialog directly; checkFirmwareUpdate decides whether
                    // FirmwareManager offers one.
                    checkFirmwareUpdate();
                    break;
                case popupCodeFirmwareDownload:
                    showSignificantDialog();
                    break;
                case popupCodePassword:
                    showChangePasswordDialog();
                    break;

                case popupCodePushNotification:
                    showPushNotificationDialog();
                    break;

                case popupCodeNotSupported:
                    showNotSupportModelDialog();
                    break;

                case popupCodeDeviceRegistered:
                    // Code 06 opens the registration-complete screen with the current model name
                    // and removes itself. The next code waits for another processPopupQueue call.
                    Intent intent = new Intent(MainActivity.this, BlackboxRegiCompleteActivity.class);
                    intent.putExtra("device_name", AmbaConnection.getInstance().getModelName());
                    startActivity(intent);
                    if(!popupQueue.isEmpty()) {
                        popupQueue.remove(0);
                    }
                    break;
                case popupCodeAcceptTerms:

                    // Sent with the model id as the model name but no header properties, because
                    // the last argument is false.
                    if(Util.isSupportCloudFunctionModel(MainActivity.this,runtimeEnv.getModelId())) {
                        requestLocationTermsInfo(runtimeEnv.getUUID(), runtimeEnv.getDeviceUUID(),runtimeEnv.getModelId(),false);
                    } else {
                        // For a model without cloud functions, the head is removed unsent, so the
                        // popups queued after "07" still come.
                        popupQueue.remove(0);
                        return;
                    }
                    if(!popupQueue.isEmpty()) {
                        popupQueue.remove(0);
                    }
                    break;

                case popupCodeTermsRegistration:
                    // Code 08 only leaves the queue here. The registration dialog is opened by
                    // showTermsRegistrationDialog after the blackbox list arrives.
                    if(!popupQueue.isEmpty()) {
                        popupQueue.remove(0);
                    }
                    break;

                case popupCodeWifiRestrict:
                    // For a model without cloud functions, code 09 is dropped without a popup.
                    if(Util.isSupportCloudFunctionModel(MainActivity.this,runtimeEnv.getModelId())) {
                        showWifiRestrictPopup();
                    } else {
                        popupQueue.remove(0);
                    }
                    break;
                case popupCodeLocationTerms:
                    // This code is queued only by checkUnregisteredTerms, after it has found a
                    // pending entry. sendWifiConnectedTerms reads fields from the entry, so it
                    // needs a non-null one.
                    sendWifiConnectedTerms(getPendingWifiTerms());

                    if(!popupQueue.isEmpty()) {
                        popupQueue.remove(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the model's first-run warning without checking currentDialog. A ticked box switches it
     * off through setPopupDisable, so onCreate stops queuing it. Confirm then starts the firmware
     * check if a device is Connected or ClientConnected, or otherwise queues and processes code
     * 08. This code's head entry is removed right after show.
     */
    protected void showRestrictionPopup() {
        ModelFunction modelFunction = ModelFunction.get();
        currentDialog = new MessageDialog(this);
        currentDialog.setTitle(R.string.msg_adas_rec_warning_title);
        currentDialog.setMainText(modelFunction.getInitialWarningMessageId());
        currentDialog.setSubLeftText(R.string.msg_adas_rec_subtext);

        currentDialog.setSubLeftTextSize(getResources().getDimensionPixelSize(R.dimen.y36));
        currentDialog.setSubLeftTextLineSpacing(getResources().getDimensionPixelSize(R.dimen.y3));

        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        currentDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        currentDialog.setUseCheck(true);
        currentDialog.setCheckLabel(R.string.common_popup_not_show_again);
        currentDialog.setListener(new DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
                MessageDialog dlg = (MessageDialog) dialog;
                if (dlg.isChecked()) {
                    runtimeEnv.setPopupDisable(RuntimeEnv.DisabledPopup.ADAS_AND_RECORDING, true);
                }

                if(button == ButtonIndex.BUTTON_1) {
                    Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();

                    if(connectionState.equals(Enums.AmbaConnectionState.ClientConnected) || connectionState.equals(Enums.AmbaConnectionState.Connected)) {
                        requestFirmwareVersion();
                    } else {
                        // 연결상태가 아닌 경우
                        currentDialog = null;
                        addPopupQueue(popupCodeTermsRegistration);
                        processPopupQueue();
                    }
                    dialog.cancel();
                }
                currentDialog = null;

                return true;
            }
        });
        currentDialog.show();
        if(!popupQueue.isEmpty()) {
            popupQueue.remove(0);
        }
    }

    /**
     * Starts the given activity for a result. The request code chooses the branch in
     * onActivityResult.
     */
    public void openActivity(Class<?> clazz, int requestCode) {
        Intent intent = new Intent(this, clazz);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification event) {
        // Handles only ModelDetected; the model id read from the connection is passed to
        // ModelFunction.setModel.
        if (event == Enums.AmbaNotification.ModelDetected) {
            Enums.AmbaModel model = AmbaConnection.getInstance().getModelId();
            ModelFunction.setModel(model);
        }
    }

    /**
     * Reacts to connection state changes. NotConnected reloads history and either stays on the
     * setting tab or falls back to the connect tab. Connected returns to the connect tab unless
     * the live fragment is on top, and enables both other tabs. ClientConnected either disconnects
     * an unsupported model with a popup, or queues the Wi-Fi warning once, checks firmware,
     * disables the two tabs and records Wi-Fi terms.
     */
    @Override
    public void onAmbaStateChanged() {
        Enums.AmbaConnectionState state = ambaConnection.getConnectionState();
        Logger.d(TAG,"onAmbaStateChanged() = " + state.toString());

        Runnable bottomBarTask = new Runnable() {
            @Override
            public void run() {
                // The state is read again when the task runs, so the bar shows the state at that
                // moment, not at the moment of posting.
                Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
                setBottomConnectionControlLayout(connectionState);
            }
        };
        mainHandler.post(bottomBarTask);


        if (state == Enums.AmbaConnectionState.NotConnected) {
            connectionHistory = ConnectionHistoryManager.getInstance(this).getConnectionHistoryList();
            if (currentMenu == MAIN_MENU_SETTING) {
                // On the setting tab the fragment is rebuilt directly, which bypasses selectMenu's
                // repeat check.
                switchToFragment(MENU_SETTING_ID);
                setMenuButtonStatus(MAIN_MENU_SETTING);

            } else {
                selectMenu(MAIN_MENU_CONNECT, false);
                setMenuButtonStatus(MAIN_MENU_CONNECT);
            }
        } else if (state == Enums.AmbaConnectionState.Connected) {
            connectionHistory = ConnectionHistoryManager.getInstance(this).getConnectionHistoryList();
            // Stays on the live tab if MainMenuLiveFrag is on top; otherwise moves to the connect
            // tab. getTopFragment returns null when the container holds no MachLinkFragment.
            MachLinkFragment fragment = getTopFragment();
            if(fragment == null || !(fragment instanceof MainMenuLiveFrag)) {
                selectMenu(MAIN_MENU_CONNECT, false);
                setMenuButtonStatus(MAIN_MENU_CONNECT);
            }
            menuButtons[MAIN_MENU_LIVE].setEnabled(true);
            menuButtons[MAIN_MENU_SETTING].setEnabled(true);


        } else if (state == Enums.AmbaConnectionState.ClientConnected) {
            // 연결대상 모델 검증.

            if(!Util.isSupportModel(ambaConnection)) {

                // 연결 종료시키기 ( 디바이스가 이 App에서 지원하지 않는 제품. )
                ambaConnection.disconnect();

                // Unsupported models are disconnected first and then told. The return skips the
                // rest of the ClientConnected work.
                addPopupQueue(popupCodeNotSupported);
                processPopupQueue();
                return;
            }

            MachLinkFragment fragment = getTopFragment();
            if(fragment == null || !(fragment instanceof MainMenuLiveFrag)) {
                selectMenu(MAIN_MENU_CONNECT, false);
                setMenuButtonStatus(MAIN_MENU_CONNECT);
            }

            if(!runtimeEnv.getPopupWifiRestrict() && restrictPopupShown == false) {
                restrictPopupShown = true;
                addPopupQueue(popupCodeWifiRestrict);
                processPopupQueue();
            }

            requestFirmwareVersion();
            // In ClientConnected the live and setting tabs stay disabled; onResume does the same
            // for this state.
            menuButtons[MAIN_MENU_LIVE].setEnabled(false);
            menuButtons[MAIN_MENU_SETTING].setEnabled(false);

            checkWifiConnectedTerms();
        }
    }

    /**
     * Applies runtimeEnv's typeface to every view under parent.
     */
    public void applyTypefaceRecursive(ViewGroup parent){
        Util.applyTypefaceRecursive(parent,runtimeEnv.getTypeface());
    }

    /**
     * Registers the network callback again and queues terms registration when history is waiting,
     * the phone is signed in and it is not on a blackbox access point. It then runs any
     * pendingAction left by broadcasts or by onActivityResult, which runs before onResume, and
     * resets it to 0. Finally it sets tab states and follow-up requests by connection state and
     * rebuilds the bottom controls.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerNetworkCallback(networkCallback);


        // Without a network the tabs are disabled at once instead of waiting for the callback.
        if(!com.jaltato.thinkwarecloud.util.Util.isNetworkConnected(MainActivity.this)){
            setConnectMenuEnabled(false);
        }

        //약관동의 등록을 해야하는 모델이 있을때
        if ( connectionHistory != null && !connectionHistory.isEmpty() && !com.jaltato.thinkwarecloud.util.Util.isBlackboxApConnected() && !TextUtils.isEmpty(RuntimeEnv.getInstance(MainActivity.this).getSessionId())) {
            addPopupQueue(popupCodeTermsRegistration);
            processPopupQueue();
        }
        // Resumes a queue that waited while a dialog was open or while the activity was in the
        // background.
        if(!popupQueue.isEmpty() && currentDialog == null) {
            processPopupQueue();
        }
        if(pendingAction == MENU_PENDING_BLACKBOX_SELECT) {
            setMenuButtonStatus(MAIN_MENU_LIVE);
            selectMenu(MAIN_MENU_LIVE, false);
            if(!TextUtils.isEmpty(selectedBlackboxUuid)) {
                Fragment fragment = new CarLocationFrag();
                Bundle bundle = new Bundle();
                bundle.putString("uuid", selectedBlackboxUuid);
                fragment.setArguments(bundle);
                stackFragment(fragment);
            }

        } else if(pendingAction == MENU_PENDING_FIRMWARE) {
            setMenuButtonStatus(MAIN_MENU_SETTING);
            selectMenu(MAIN_MENU_SETTING, false);
            FirmwareDownloadFrag frag = new FirmwareDownloadFrag();
            stackFragment(frag);
        } else if(pendingAction == MENU_PENDING_MAP){
            setMenuButtonStatus(MAIN_MENU_LIVE);
            switchToFragment(MENU_LIVE_ID);
        } else if(pendingAction == MENU_PENDING_DEVICE_CONTROL) {
            setMenuButtonStatus(MAIN_MENU_SETTING);
            selectMenu(MAIN_MENU_SETTING, false);

            Fragment fragment = new ManageAccountFrag();
            Bundle bundle = new Bundle();
            bundle.putString("menu_type", "menu_device_control");
            fragment.setArguments(bundle);
            stackFragment(fragment);

        } else if(pendingAction == MENU_PENDING_WITHDRAWAL){
            setMenuButtonStatus(MAIN_MENU_SETTING);
            // forceUpdate rebuilds the setting fragment even when it is already the current tab.
            selectMenu(MAIN_MENU_SETTING, true);
        }else {
            int menuId = runtimeEnv.getLatestMenu();
             // currentMenu is set first, so selectMenu needs forceUpdate true to get past its
             // repeat check and actually switch.
             if (currentMenu != menuId) {
                 currentMenu = menuId;
                 setMenuButtonStatus(currentMenu);
                 selectMenu(currentMenu, true);
             }
        }
        pendingAction = 0;

        Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
        setBottomConnectionControlLayout(connectionState);
        switch (connectionState) {
            case NotConnected:
                menuButtons[MAIN_MENU_LIVE].setEnabled(true);
                menuButtons[MAIN_MENU_SETTING].setEnabled(true);

                // The language is sent only when mobile data or Wi-Fi is up, and only in the
                // NotConnected and Connected states.
                if(com.jaltato.thinkwarecloud.util.Util.isMobileConnected() || com.jaltato.thinkwarecloud.util.Util.isWifiConnected()) {
                    requestAppLanguage();
                }
                break;
            case Connected:
                menuButtons[MAIN_MENU_LIVE].setEnabled(true);
                menuButtons[MAIN_MENU_SETTING].setEnabled(true);
                // 펜딩된 펌웨어 업데이트 확인
                if(firmwareUpdatePending) {
                    requestFirmwareVersion();
                    firmwareUpdatePending = false;
                }
                if(com.jaltato.thinkwarecloud.util.Util.isMobileConnected() || com.jaltato.thinkwarecloud.util.Util.isWifiConnected()) {
                    requestAppLanguage();
                }
                break;
            case ClientConnected:
                // Same unsupported-model handling as onAmbaStateChanged; returning here also skips
                // updateBottomLayout.
                if(!Util.isSupportModel(ambaConnection)) {
                    ambaConnection.disconnect();
                    addPopupQueue(popupCodeNotSupported);
                    processPopupQueue();
                    return;
                }

                menuButtons[MAIN_MENU_LIVE].setEnabled(false);
                menuButtons[MAIN_MENU_SETTING].setEnabled(false);

                if(!runtimeEnv.getPopupWifiRestrict() && restrictPopupShown == false) {
                    restrictPopupShown = true;
                    addPopupQueue(popupCodeWifiRestrict);
                    processPopupQueue();
                }
                if(firmwareUpdatePending) {
                    requestFirmwareVersion();
                    firmwareUpdatePending = false;
                }

                checkWifiConnectedTerms();
                break;
        }

        updateBottomLayout();
    }

    /**
     * On API 24 and later only the default network is followed; older versions register with a
     * default NetworkRequest. Any exception is printed and ignored.
     */
    private void registerNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        try {
            ConnectivityManager cm = (ConnectivityManager)DashcamApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder().build();
                cm.registerNetworkCallback(request, networkCallback);
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }



    }
    /**
     * Called from both onPause and onDestroy. ConnectivityManager throws IllegalArgumentException
     * for a callback that is not registered, and the catch absorbs it.
     */
    private void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        try {
            ConnectivityManager cm = (ConnectivityManager) DashcamApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private boolean isServerReachable() {
        String server = RequestHelper.getReachabilityHost("api.example");
        // InetAddress.getByName blocks on a name lookup, and Android rejects network access on the
        // main thread. This is called only from NetworkTask.doInBackground.
        // Success means only that the name resolved; no connection to the host is opened.
        try {
            //Blocking method.
            InetAddress address = InetAddress.getByName(server);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the phone's language and country code to the server. The reply returns through the
     * IContentListListener callbacks; the AccountLangSetWorker branch reads its result code and
     * does nothing with it.
     */
    private void requestAppLanguage() {
        String url = String.format(getResources().getString(R.string.request_app_lang), RequestHelper.getServerUrl());
        Map<String,String> map = new HashMap<>();
        try {
            map.put("lang"    ,Util.getLanguage());
            map.put("country",com.jaltato.thinkwarecloud.util.Util.getCountryCode());

        }catch (Exception e){
            e.printStackTrace();
        }
        RequestHelper.requestSgw("account.lang.set",url,JsonUtil.mapToJsonString(map),MainActivity.this,null,mainHandler);
    }

    /**
     * Sends the push token with os "A". Called from onCreate, from the PUSH_DIALOG broadcast and
     * after a token fetch.
     */
    private void requestPushNotificationSet(String regId) {
        String url = String.format(getResources().getString(R.string.request_account_notification_set), RequestHelper.getServerUrl());
        Map<String,String> map = new HashMap<>();

        try {
            map.put("pushRegId",regId);
            map.put("os","A");
        }catch (Exception e){
            e.printStackTrace();
        }
        RequestHelper.requestSgw("account.notification.set",url,JsonUtil.mapToJsonString(map),MainActivity.this,null,mainHandler);
    }

    /**
     * WiFi 정보를 갱신한 뒤 resultListener를 호출한다.
     * @param resultListener
     */
    private void updateWifiInfoThen(final AmbaResultListener resultListener) {
        // The progress dialog covers the refresh. The caller's listener always receives true,
        // whatever updateWifiInfo reported, so callers read getCachedWifiStatus() instead of the
        // flag.
        this.showFullProgress();
        AmbaConnection.getInstance().updateWifiInfo(new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                hideFullProgress();
                if(resultListener != null) {
                    resultListener.onResult(true);
                }
            }
        });
    }

    /**
     * CURRENT_TYPE is separate from currentMenu. The SignInWorker reply reads it to rebuild the
     * matching tab.
     */
    public void setMainMenu(int id){ CURRENT_TYPE = id; }

    public int getMainMenu(){
        return CURRENT_TYPE;
    }

    public TitleBarFrag getTitlebar() {
        return titleBarFrag;
    }

    /**
     * Selects the button whose index equals id and deselects the others; an id outside 0 to 2
     * deselects them all.
     */
    public void setMenuButtonStatus(int id) {
        for (int i = 0; i < menuButtons.length; ++i) {
            LinearLayout button = menuButtons[i];

            if (i == id) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * Hides the bottom connection area, then replaces the container's fragment with a slide
     * animation and adds the change to the back stack, so back returns to the previous fragment.
     * commitAllowingStateLoss lets this run after onSaveInstanceState, for example from delayed
     * runnables, without throwing, but the transaction is lost if state is restored.
     */
    public void stackFragment(Fragment fragment) {

       setVisibleBottomConnectionControllLayout(View.GONE);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.setCustomAnimations(R.animator.slide_left_info, R.animator.slide_left_out_info);
        trans.replace(FRAG_MAIN_ID, fragment);
        trans.addToBackStack(null);
        trans.commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        Logger.d(TAG,"MAINACTIVITY PAUSED");
        // Stops network callbacks while the activity is in the background; onResume registers them
        // again.
        unregisterNetworkCallback(networkCallback);
        super.onPause();
    }

    /**
     * Notification results mostly just record what to do, in pendingAction and
     * selectedBlackboxUuid, for onResume to act on. The three shock and SOS results are the
     * exception: they open the record at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.v(TAG, "onActivityResult: reqCode=" + requestCode + " result=" + resultCode);
        if (requestCode == REQUEST_CODE_LIVE) {
            Logger.v(TAG, "Result from Live: " + resultCode);
        } else if (requestCode == REQUEST_EXTERNAL_PLAYER_CONNECTED) {
            AmbaConnection.getInstance().getConnectionState();
            return;
        }
        else if( requestCode == REQUEST_CODE_NOTIFICATION ) {
            if(resultCode == NotificationActivity.RESULT_CAR_LOCATION) {
                if(data != null)
                    selectedBlackboxUuid = data.getStringExtra("blackbox_uuid");
                pendingAction = MENU_PENDING_BLACKBOX_SELECT;
            } else if(resultCode == NotificationActivity.RESULT_FIRMWARE) {
                pendingAction = MENU_PENDING_FIRMWARE;
            } else if(resultCode == NotificationActivity.RESULT_DRIVING_SHOCK){ // 주행 충격
                if(data != null) {
                    String uuid = data.getStringExtra("uuid");
                    String nickName = data.getStringExtra("nickname");
                    String videoName = data.getStringExtra("videoName");
                    openRecordDetail(uuid,nickName,videoName,AmbaFile.Type.DrivingShock);
                }
            } else if(resultCode == NotificationActivity.RESULT_PARKING_SHOCK) {// 주차충격
                if(data != null) {
                    String uuid = data.getStringExtra("uuid");
                    String nickName = data.getStringExtra("nickname");
                    String videoName = data.getStringExtra("videoName");
                    openRecordDetail(uuid,nickName,videoName,AmbaFile.Type.ParkingShock);
                }
            } else if(resultCode == NotificationActivity.RESULT_SOS) {// SOS
                if(data != null) {
                    String uuid = data.getStringExtra("uuid");
                    String nickName = data.getStringExtra("nickname");
                    String videoName = data.getStringExtra("videoName");
                    openRecordDetail(uuid,nickName,videoName,AmbaFile.Type.SOS);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Clears the whole back stack immediately, then maps the push video type: "03" to
     * DrivingShock, "04" to ParkingShock and "05" to SOS. Any other type returns after the clear.
     */
    private void openRecordByType(String uuid, String videoName, String nickName, String videoType) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AmbaFile.Type type;
        if ("03".equals(videoType)) {
            type = AmbaFile.Type.DrivingShock;
        } else if ("04".equals(videoType)) {
            type = AmbaFile.Type.ParkingShock;
        } else if ("05".equals(videoType)) {
            type = AmbaFile.Type.SOS;
        } else {
            return;
        }
        openRecordDetail(uuid, nickName, videoName, type);
    }

    /**
     * Needs uuid, nickname and file name; otherwise it does nothing. It stacks MapSettingFrag for
     * the device on the live tab, then 1000 ms later stacks the matching record list fragment with
     * uuid, fileName and type, so back from the list returns to the map.
     */
    private void openRecordDetail(final String uuid, final String nickName, final String fileName , final AmbaFile.Type type) {
        if ( !TextUtils.isEmpty( uuid ) && !TextUtils.isEmpty( nickName ) && !TextUtils.isEmpty( fileName ) ) {
            setMenuButtonStatus(MAIN_MENU_LIVE);
            selectMenu(MAIN_MENU_LIVE,false);
            MapSettingFrag mapFrag = new MapSettingFrag();
            Bundle mapBundle = new Bundle();
            mapBundle.putString("uuid", uuid);
            mapBundle.putString("nickname", nickName);

            mapFrag.setArguments(mapBundle);
            stackFragment( mapFrag );
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("uuid", uuid);
                    bundle.putString("fileName" , fileName);

                    RecordListFrag fragment = null;
                    if(AmbaFile.Type.DrivingShock.equals(type)) {
                        fragment = new DrivingShocksFrag();
                    } else if(AmbaFile.Type.ParkingShock.equals(type)) {
                        fragment = new ParkingShocksFrag();
                    } else if(AmbaFile.Type.SOS.equals(type)) {
                        fragment = new SOSFrag();
                    } else {
                        return;
                    }
                    fragment.setArguments(bundle);
                    fragment.setType(type);
                    stackFragment( fragment );

                }
            }, 1000);
        }
    }


    /**
     * Builds the tab fragment for an id with MachLinkFragment.createFragment. If no fragment is
     * built, the id is logged in hex, so 19 appears as 13.
     */
    public void switchToFragment(int id) {
        MachLinkFragment fragment = MachLinkFragment.createFragment(id);
        if (fragment != null) {
            switchToFragment(fragment);
        } else {
            Logger.e(TAG,String.format("No fragment defined to %02X", id));
        }
    }

    /**
     * Returns the fragment in the main container as a MachLinkFragment, or null when the container
     * is empty or the cast throws.
     */
    public MachLinkFragment getTopFragment() {
            FragmentManager fm = getSupportFragmentManager();
            try {
                return (MachLinkFragment) fm.findFragmentById(FRAG_MAIN_ID);
            }catch (Exception e){
                return null;
            }

    }

    /**
     * Finds a visible WebSettingFragment among all fragments by class simple name and hands it the
     * back press, returning true. The search stops at the first null entry, and false means the
     * press was not handled.
     */
    public boolean handleWebSettingBackPressed()
    {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment.getClass() != null){
                Logger.d("FragmentCheck", " " + fragment.getClass().getSimpleName());
                if(fragment.getClass().getSimpleName().equals(WebSettingFragment.class.getSimpleName())){
                    if(fragment.isVisible()){
                        WebSettingFragment  settingFragment = (WebSettingFragment) getSupportFragmentManager().findFragmentById(fragment.getId());
                        settingFragment.onWebSettingBackPressed();
                        return true;
                    }
                }
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Empties the back stack and replaces the container content. popBackStack is asynchronous, so
     * the entry count does not drop during the loop and one pop is queued per entry; the replace
     * commit is queued after those pops.
     */
    public void switchToFragment(Fragment fragment) {

        FragmentManager manager = getSupportFragmentManager();

        //모든 BackStack 삭제
        for(int i=0; i<manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }

        manager.addOnBackStackChangedListener(this);

        Logger.v(TAG, "Switching to framework: " + fragment);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(FRAG_MAIN_ID, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackStackChanged() {
    }

    /**
     * With fragments on the back stack and no exit pending, back pops one fragment or is passed to
     * a visible WebSettingFragment. Otherwise it goes to the two-press exit in mainHandler. Inside
     * the two-second window a second press exits even if fragments are stacked.
     */
    @Override
    public void onBackPressed() {
        Logger.d(TAG,"onBackPressed()");
        int count = getSupportFragmentManager().getBackStackEntryCount();


        if (!exitPending && count > 0) {

            if(handleWebSettingBackPressed()){
                Logger.d(TAG,"is fragment WebSettingFragment");
            }else{
                super.onBackPressed();
            }
        } else {
            mainHandler.sendEmptyMessage(MSG_EXIT_TOAST);
        }
    }

    /**
     * Asks whether to turn on the push alarm types. Either button sends requestSetPushAlarm with
     * the choice, and pushNotificationAgreed keeps that choice for the PushAlramSetWorker reply,
     * which saves the matching preferences. The head is removed right after show.
     */
    public void showPushNotificationDialog() {
        if (currentDialog != null) return;

        currentDialog = new MessageDialog(this);
        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.push_notification_dialog_no);
        currentDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.push_notification_dialog_yes);
        currentDialog.setTitle(R.string.btn_confirm);
        currentDialog.setMainText(getResources().getString(R.string.push_notification_dialog_main));
        currentDialog.setSubCenterText(getResources().getString(R.string.push_notification_dilalog_subtext));

        currentDialog.setListener(new DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex button) {
                if(button == ButtonIndex.BUTTON_2) {
                    pushNotificationAgreed = true;
                    dialog.dismiss();
                } else if (button == ButtonIndex.BUTTON_1) {
                    pushNotificationAgreed = false;
                    // Runs while currentDialog still refers to this dialog, so a show method that
                    // checks currentDialog returns and leaves its code queued.
                    processPopupQueue();
                    dialog.cancel();
                }
                requestSetPushAlarm(pushNotificationAgreed);
                currentDialog = null;
                return true;
            }
        });
        currentDialog.show();
        if(!popupQueue.isEmpty()) {
            popupQueue.remove(0);
        }
    }

    /**
     * Sends four settings, types "1" to "4", all with the same useYn: "Y" when flag is true, "N"
     * when it is false. Example body before replaceJsonchar:
     * {"pushSettings":[{"type":"1","useYn":"Y"},...]}.
     */
    public void requestSetPushAlarm(boolean flag) {
        String url = String.format(getResources().getString(R.string.request_setting_push_set), RequestHelper.getServerUrl());

        JSONObject pushSetting1 = new JSONObject();
        JSONObject pushSetting2 = new JSONObject();
        JSONObject pushSetting3 = new JSONObject();
        JSONObject pushSetting4 = new JSONObject();

        try {

            pushSetting1.put("type","1");
            pushSetting1.put("useYn",flag ? "Y" : "N");
            pushSetting2.put("type","2");
            pushSetting2.put("useYn",flag ? "Y" : "N");
            pushSetting3.put("type","3");
            pushSetting3.put("useYn",flag ? "Y" : "N");
            pushSetting4.put("type","4");
            pushSetting4.put("useYn",flag ? "Y" : "N");

        } catch (JSONException err) {
            err.printStackTrace();
        }
        try {
            JSONArray pushSettings = new JSONArray();
            JSONObject setParams = new JSONObject();

            pushSettings.put(pushSetting1);
            pushSettings.put(pushSetting2);
            pushSettings.put(pushSetting3);
            pushSettings.put(pushSetting4);

            setParams.put("pushSettings",pushSettings);

            RequestHelper.requestSgw("push.set",url,JsonUtil.replaceJsonchar(setParams.toString()),MainActivity.this,null,mainHandler);

        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Registers a device on the server. It sends the model name, the Base64 of the model name as
     * the first nickname, and communicationYn "Y" for communication-type models. uuid and model
     * also go into header properties, so the BlackboxCreateWorker reply can read them back from
     * the request.
     */
    private void requestBlackboxCreate(String uuid,String model) {
        String url = String.format(getResources().getString(R.string.request_blackbox_create), RequestHelper.getServerUrl());
        RuntimeEnv.getInstance(DashcamApplication.getContext());


        String communicationYn = "N";
        Enums.AmbaModel ambaModel = Enums.parseModel(model);
        ModelFunction modelFunction = ModelFunction.getModelFunction(ambaModel);
        if(modelFunction.supportsCommunicationtype()) {
            communicationYn = "Y";
        }

        Map<String,String> map = new HashMap<>();
        try {
            map.put("uuid",uuid);
            map.put("model", model);
            byte[] nicknameBytes = Base64.encode(model.getBytes(),0);
            map.put("nickname", new String(nicknameBytes));
            map.put("communicationYn",communicationYn);

        }catch (Exception e){
            e.printStackTrace();
        }
        HashMap<String,String> headerPropertyMap = new HashMap<>();

        headerPropertyMap.put("uuid",uuid);
        headerPropertyMap.put("model",model);


        String json = JsonUtil.mapToJsonString(map);

        RequestHelper.requestSgw("blackbox.create",url,json,MainActivity.this,headerPropertyMap,mainHandler);
    }

    /**
     * These failure callbacks only log. No popup or retry follows, so the queue and the screen
     * stay as they were.
     */
    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG,"onParsingException(" + worker + ", " + request + ")");
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG,"onSessionExpired(" + worker + ", " + request + ")");
    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG,"onListFailed(" + worker + ", " + request + ")");
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG,"onNetworkFailed(" + worker + ", " + request + ")");
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG,"onNetworkBlock(" + worker + ", " + request + ")");
    }

    /**
     * Dispatches each completed reply by worker class. Each branch reads resultCd from the first
     * header entry, and "000" means success.
     */
    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG,"onListCompleted(" + worker + ", " + request + ")");
        if(worker instanceof BlackboxListWorker) {
            BlackboxListWorker blackboxListWorker = (BlackboxListWorker) worker;
            HeaderEntry headerEntry = blackboxListWorker.getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");
            if (resultCode.equals("000")) {
                blackboxList = blackboxListWorker.getBodyInfo();

                // With the list available, a Connected bar can show the nickname, and
                // showTermsRegistrationDialog can skip models that are already registered.
                if (ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connected) {
                    bottomInfoText.setText(getResources().getString(R.string.str_main_bottom_connected_hotspot)+" "+getDisplayName(true));
                }
                showTermsRegistrationDialog();
            }
            // Stored Wi-Fi terms are checked even when the list result was not "000".
            checkUnregisteredTerms();
        }
        else if(worker instanceof AccountLangSetWorker) {
            HeaderEntry headerEntry = ((AccountLangSetWorker)worker).getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");
            if(resultCode.equals("000")){

            }

        }
        else if(worker instanceof PushAlramSetWorker) {

            RuntimeEnv runtimeEnv;
            HeaderEntry headerEntry = ((PushAlramSetWorker)worker).getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");

            // The choice made in showPushNotificationDialog is saved to the local notification
            // preferences only after the server reports "000".
            if(resultCode.equals("000")) {
                runtimeEnv = RuntimeEnv.getInstance(this);
                runtimeEnv.setDrivingShock(this.pushNotificationAgreed ? "Y" : "N");
                runtimeEnv.savePref("notification_firmware", pushNotificationAgreed);
                runtimeEnv.savePref("notification_geofence", pushNotificationAgreed);
                runtimeEnv.savePref("notification_parking_big_shock", pushNotificationAgreed);
                runtimeEnv.savePref("notification_parking_shock", pushNotificationAgreed);
            }

        }

        /// 약관동의 여부 Callback
        else if(worker instanceof LocationTermsAgreeInfoWorker ){
            Intent intent = null;
            HeaderEntry headerEntry = ((LocationTermsAgreeInfoWorker)worker).getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");
            if(resultCode.equals("000")) {
                locationTermsInfo = ((LocationTermsAgreeInfoWorker) worker).getBodyInfo();

                // "Y" means the terms are agreed, and the device is registered if the request
                // carried uuid and model headers. Any other value opens AcceptTermsActivity, with
                // uuid and model attached only when both are known. An empty body or result "703"
                // also opens AcceptTermsActivity, without extras.
                if(locationTermsInfo != null && locationTermsInfo.size() > 0) {
                    String termsAgreeYn = locationTermsInfo.get(0).getValue("locTermsAgreeYn");
                    HashMap<String,String> headerPropertyMap = request.getHeaderProperty();
                    String uuid = "";
                    String model = "";
                    if(headerPropertyMap != null) {
                        uuid = headerPropertyMap.get("uuid");
                        model = headerPropertyMap.get("model");
                    }

                    if(TextUtils.equals(termsAgreeYn,"Y")) {
                        if(!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(model))
                            requestBlackboxCreate(uuid,model);
                    }
                    else {
                        intent = new Intent(this, AcceptTermsActivity.class);
                        if(!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(model)) {
                            intent.putExtra("uuid", uuid);
                            intent.putExtra("model", model);
                        }
                        startActivity(intent);

                    }
                }
                else{
                    intent = new Intent(this, AcceptTermsActivity.class);
                    startActivity(intent);
                }
            }
            else if(resultCode.equals("703"))
            {
                intent = new Intent(this, AcceptTermsActivity.class);
                startActivity(intent);
            }else{
                // Any other result code shows the network error toast with the code appended.
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCode + "]");
            }

            // The queue case that sent this request has already removed its own entry, so the
            // head is removed only when it is another accept-terms request, which this answers.
            if (!popupQueue.isEmpty() && TextUtils.equals(popupQueue.get(0).getString("message"), popupCodeAcceptTerms)) {
                popupQueue.remove(0);
            }

        }

        /// 블랙박스 등록 Callback.
        else if(worker instanceof BlackboxCreateWorker){
            HeaderEntry headerEntry = ((BlackboxCreateWorker)worker).getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");

            String uuid = "";
            String model = "";

            HashMap<String,String> headerPropertyMap = request.getHeaderProperty();

            // "000" means the device is registered: its stored connection history entry is deleted
            // and the completion screen opens with the model name. "330" opens the
            // already-registered screen with the uuid. Any other code opens the failure screen.
            if(resultCode.equals("000")) {
                if(headerPropertyMap != null){
                    uuid = headerPropertyMap.get("uuid");
                    model = headerPropertyMap.get("model");
                }
                Logger.d("AcceptTermsActivity","========================== Blackbox Regi Complete ===============================");
                ConnectionHistoryManager.getInstance(this).deleteConnectionHistory(uuid);

                Intent intent = new Intent(this, BlackboxRegiCompleteActivity.class);
                intent.putExtra("device_name", model);
                startActivity(intent);

            }else if(resultCode.equals("330")) {
                if(headerPropertyMap != null){
                    uuid = headerPropertyMap.get("uuid");
                }
                Intent intent = new Intent(this, RegistFailAlreadyExistActivity.class);
                intent.putExtra("uuid",uuid);

                startActivity(intent);

            }else{
                Intent intent = new Intent(this, RegistFailActivity.class);
                startActivity(intent);


            }


        }

        else if(worker instanceof VersionWorker ) {
            HeaderEntry headerEntry = ((VersionWorker)worker).getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");
            // A version reply with result "000" leads to checkConnectionHistory.
            if(resultCode.equals("000")) {
                checkConnectionHistory();
            }
        }
        else if(worker instanceof SignInWorker ){
            HeaderEntry headerEntry = ((SignInWorker)worker).getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");

           // After sign-in, the fragment for CURRENT_TYPE is rebuilt with id 19, 20 or 21, as in
           // selectMenu, and the push question is asked. The progress dialog is dismissed whatever
           // the result.
           if(resultCode.equals("000")) {
               if(getMainMenu()==MAIN_MENU_CONNECT)
               {
                   switchToFragment(MENU_LIVE_ID-1);
               }
               else if(getMainMenu()==MAIN_MENU_LIVE)
               {
                   switchToFragment(MENU_LIVE_ID);
               }
               else if(getMainMenu()==MAIN_MENU_SETTING)
               {
                   switchToFragment(MENU_SETTING_ID);

               }
               showPushNotificationDialog();
           }

            ProgressDialogUtility.dismissProgressDialog();
        }
        else if(worker instanceof  InitWorker) {

            HeaderEntry headerEntry = ((InitWorker)worker).getHeaderInfo().get(0);
            String resultCode = headerEntry.getValue("resultCd");
            // Stores the server app version, key and salt from the first body entry.
            if(resultCode.equals("000")) {
                ArrayList<InitEntry> array = ((InitWorker)worker).getBodyInfo();
                InitEntry first = array.get(0);

                String ver = first.getValue("version");
                String key = first.getValue("key");
                String salt = first.getValue("salt");

                RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(this);

                //Server Version 을 갱신
                runtimeEnv.setServerAppVersion(ver);
                runtimeEnv.setSeparatorKey(key);
                runtimeEnv.setEncryptionSalt(salt);

            }
            else if(resultCode.equals("130")) {
                // "130" clears the session id and starts init again. Both "000" and "130" then
                // call WebLogin.login; any other code shows an error toast and returns.
                Log.d("CHECK","GET RESULT CODE = " + resultCode + "\nNETWORK_TOKEN_EXPIRE");
                RuntimeEnv.getInstance(this).setSessionId("");
                new LogInRequestHelper(this).requestInit();
            }
            else{
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCode + "]");
                return;
            }
            WebLogin.getInstance().login(this);

        }

    }

    /**
     * Releases the network callback, the progress dialog and any open popup, calls
     * super.onDestroy, then unregisters the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        unregisterNetworkCallback(networkCallback);
        ProgressDialogUtility.dismissProgressDialog();
        if(currentDialog != null)
            currentDialog.dismiss();

        super.onDestroy();
        if(actionReceiver != null){
            unregisterReceiver(actionReceiver);
        }
    }

}
