/*
 * Walks the user through a paged setup guide that connects the phone to a dashcam over Wi-Fi or
 * the phone's hotspot, writes the phone's identity to the camera, and can register the camera with
 * a server. onCreate uses the call-type extra to pick the starting page and to decide whether to
 * start connecting at once. After that, the guide moves forward from Next clicks, returns from
 * Wi-Fi settings, and AmbaConnection state changes, all of which read the shared currentPage. On
 * hotspot pages a Handler polls until the access point is on and then starts a broadcast search.
 * The AP-info fetches lead to requestBlackboxCreate, whose reply picks the result screen.
 */
package com.jaltato.thinkwarecloud.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.GuideLineAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultJsonListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.blackbox.BroadcastDeviceEntry;
import com.jaltato.thinkwarecloud.blackbox.BroadcastManager;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.common.CustomViewPager;
import com.jaltato.thinkwarecloud.common.FixedSpeedScroller;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.common.dialog.WifiListDialog;
import com.jaltato.thinkwarecloud.listener.IBroadcastDeviceListener;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxCreateWorker;
import com.jaltato.thinkwarecloud.util.CircleIndicator;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.LocationUtility;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;
import com.jaltato.thinkwarecloud.util.Util;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener interfaces so the activity can pass itself as `this` for clicks,
 * broadcast-search events, server request callbacks and progress-dialog cancellation.
 */
public class GuideLineActivity extends BaseActivity implements View.OnClickListener, IBroadcastDeviceListener, IContentListListener, DialogInterface.OnCancelListener
{
    private final String tag = GuideLineActivity.class.getSimpleName();
    /**
     * Start page for the Wi-Fi, other-Wi-Fi and registration flows; each of them selects this page
     * and its indicator dot in onCreate.
     */
    private final int initialIndex = 0;
    /**
     * Timeout in milliseconds given to every BroadcastManager.request call, so each device search
     * may run for up to 40 seconds.
     */
    private final int searchTimeout = 40000;
    /**
     * Delay in milliseconds before each hotspot-state check posted as message 0 on handler. It is
     * used both for the first post when a hotspot page opens and for every re-post while the
     * access point is still off.
     */
    private final long retryDelay = 2000;

    private AmbaConnection ambaConnection = null;
    private GuideLineAdapter guideAdapter;

    private ViewPager viewPager;
    private RelativeLayout exitButtonLayout;
    private LinearLayout nextButtonLayout;
    private CircleIndicator pageIndicator;

    /**
     * Shared step index that onPageSelected writes and that onClick refreshes from the pager.
     * onResume, onAmbaStateChanged and isRegistWifiStep branch on it, and its meaning depends on
     * the adapter count. In a three-page guide, page 2 waits for the hotspot. In a four-page
     * guide, page 2 holds the credentials and page 3 waits for the hotspot.
     */
    private int currentPage;
    private WifiListDialog wifiListDialog = null;
    /**
     * Selects the flow, which is one of the INTENT_CALL_* values, and is compared with equals
     * throughout the class. It starts empty and onCreate replaces it with the intent extra.
     */
    private String callType = "";
    /**
     * Model name supplied by the caller; isSameModel compares it with the connected camera's model
     * id.
     */
    private String modelName = "";

    private RuntimeEnv runtimeEnv = null;

    /**
     * References to the two popups are kept so onDestroy can dismiss whichever one is still
     * showing.
     */
    private MessageDialog popupDialog = null;
    private MessageDialog otherDevicePopup = null;

    /**
     * Intent extra keys (call type, model name, entry data) and the call-type values; onCreate
     * branches on the value to choose the start page and the connection mode.
     */
    public static final String INTENT_CALL_TYPE = "intent_call_type";
    public static final String INTENT_CALL_MODEL_NAME = "intent_call_model_name";
    public static final String INTENT_CALL_WIFI         = "intent_call_wifi";
    public static final String INTENT_CALL_HOTSPOT      = "intent_call_hotspot";
    public static final String INTENT_CALL_HOTSPOT_CONNECTED = "intent_call_hotspot_connected";
    public static final String INTENT_CALL_OTHER_WIFI = "intent_call_other_wifi";
    public static final String INTENT_CALL_REGIST_WIFI = "intent_call_regist_wifi";
    public static final String INTENT_CALL_ENTRY_DATA   = "intent_call_entry_data";
    /**
     * UUIDs already registered, read only in the registration flow. isInEntryData checks the
     * current UUID against it, and it stays null in every other flow.
     */
    private String[] entryData;
    /**
     * Registered by fetchRegistApInfo through registerNetworkMonitor. It is removed once
     * NetworkTask succeeds or the activity is destroyed. Any exception from starting the task is
     * caught and printed, so the callback itself never throws.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Logger.d("NETWORK===========================", "onAvailable()");
            Logger.d("NETWORK===========================", network.toString());
            try {
                // Only page 2 of the four-page registration guide reacts; a network appearing on
                // any other page is only logged. The task is silent, so a failed check shows no
                // toast and a later onAvailable may try again.
                if (isRegistWifiStep()) {
                    new NetworkTask(false).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLost(Network network) {
            // A lost network is only logged; nothing stops or resets the guide.
            super.onLost(network);
            Logger.d("NETWORK===========================", "onLost()");
            Logger.d("NETWORK===========================", network.toString());
        }
    };
    /**
     * Model name captured in fetchRegistApInfo. requestBlackboxCreate and onListCompleted use it
     * first and fall back to ambaConnection.getModelName while it is still empty.
     */
    private String selectedModelName = "";
    /**
     * Uses reflection to replace ViewPager's private mScroller field with a FixedSpeedScroller, so
     * setCurrentItem(…, true) animates at that scroller's speed. If the field cannot be found or
     * set, the exception is printed and the pager keeps its default scroller.
     */
    private void setFixedSpeedScroller() {
        try {
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            Context context = viewPager.getContext();
            FixedSpeedScroller scroller = new FixedSpeedScroller(context);
            f.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search for an exact match; a null or empty entryData yields false. For example,
     * entryData {"a","b"} with uuid "b" returns true, and with uuid "c" returns false.
     */
    private boolean isInEntryData(String uuid){
        if(entryData !=null&&entryData.length>0) {
            for (String s : entryData) {
                if (s.equals(uuid))
                    return true;
            }
        }
        return false;
    }

    /**
     * Reachability means InetAddress.getByName resolves RequestHelper's reachability host without
     * throwing; any exception gives false. The DNS lookup can block, so it runs here only from
     * NetworkTask.doInBackground.
     */
    private boolean isServerReachable() {
        try{
            InetAddress inetAddress = InetAddress.getByName(RequestHelper.getReachabilityHost("server.dashcam.example"));
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * True only on page 2 of a four-page registration guide, the page on which fetchRegistApInfo
     * registers the network monitor.
     */
    private boolean isRegistWifiStep() {
        return callType.equals(INTENT_CALL_REGIST_WIFI) && 2 == currentPage && 4 == guideAdapter.getCount();
    }

    /**
     * Checks server reachability off the main thread and, on success, stops network monitoring and
     * sends the registration request. The isManual flag only controls the failure toast: runs
     * started by the Next button show it, runs started by networkCallback stay silent.
     */
    public class NetworkTask extends AsyncTask<Void, Void, String> {
        /**
         * Each execute uses a fresh task, so the retry counter always starts at zero.
         */
        private int retryCount = 0;
        private final int maxRetries  = 3;
        private boolean showFailureToast = false;

        public NetworkTask(boolean isManual) {
            this.retryCount = 0;
            this.showFailureToast = isManual;
        }

        /**
         * There is one first check, then retries while retryCount stays below maxRetries. With
         * maxRetries 3: the first check fails and retryCount becomes 1, so a second check runs.
         * That fails, retryCount becomes 2, and a third check runs. That fails, retryCount becomes
         * 3, which is not below 3, so the loop breaks and returns "fail". At most three lookups
         * run, back to back.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String result = "fail";
            // retry the lookup while the server is unreachable, up to maxRetries attempts
            if (isServerReachable())
            {
                result = "success";
                return result;
            }
            else
            {
                // Inside do-while(true), continue jumps back to the increment. A successful check
                // falls through to break with "success".
                do
                {
                    retryCount++;
                    if(maxRetries > retryCount)
                    {
                        if (isServerReachable())
                            result = "success";
                        else
                            continue;
                    }
                    break;
                } while (true);
            }
            return result;
        }

        /**
         * Runs on the main thread. Success unregisters the callback before sending the request, so
         * later onAvailable events start no further tasks or requests.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (("success").equals(result))
            {
                // 등록 프로세스 시작
                unregisterNetworkMonitor();
                requestBlackboxCreate();
            }
            else
            {
                // Only Next-button runs tell the user to check the connection; silent runs end
                // without feedback.
                if (showFailureToast)
                {
                    com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.str_internet_connection_and_try_again));
                }
            }
        }
    }

    /**
     * Compares the camera's model id string with the caller's modelName, treating a null modelName
     * as "". On page 0, onAmbaStateChanged shows the other-device popup on a match and otherwise
     * fetches AP info.
     */
    private boolean isSameModel()
    {
        if (TextUtils.equals(ambaConnection.getModelId().toString(), TextUtils.isEmpty(modelName) ? "" : modelName))
            return true;
        else
            return false;
    }

    /**
     * Reads the phone's hotspot info and splits it on '|'. Callers use the result only when
     * exactly two parts come back, taken as SSID and then password. For example, "MyAp|pass1234"
     * gives {"MyAp","pass1234"}, while a null or empty value gives null.
     */
    private String[] getHotspotCredentials() {
        String hotspotInfo = Util.getHotspotInfo(this);
        return !TextUtils.isEmpty(hotspotInfo) ? hotspotInfo.split("\\|") : null;
    }

    /**
     * Builds the guide, wires the pager and buttons, and lets the call type decide the start page
     * and whether a connection begins at once. The pager has swiping turned off, so pages change
     * only through setCurrentItem calls in this class.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_line);

        // Applies the runtime typeface to every view in the window before any page content is
        // created.
        com.jaltato.thinkwarecloud.common.Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());

        viewPager = (ViewPager) findViewById(R.id.guide_line_viewpager);
        // The listener keeps currentPage in step with the pager and runs each page's entry action.
        viewPager.addOnPageChangeListener(pageChangeListener);
        ((CustomViewPager) viewPager).setSwipeEnabled(false);

        exitButtonLayout = (RelativeLayout) findViewById(R.id.btn_exit);
        exitButtonLayout.setOnClickListener(this);
        nextButtonLayout = (LinearLayout) findViewById(R.id.next_btn);
        nextButtonLayout.setOnClickListener(this);


        /* AmbaConnection singleton instance */
        ambaConnection = AmbaConnection.getInstance();
        runtimeEnv = RuntimeEnv.getInstance(this);

        /* Intent Received */
        Intent intent = getIntent();
        if (intent != null)
        {
            // Either extra may be null. A null call type skips every branch below and leaves the
            // pager on its first page.
            callType = intent.getStringExtra(INTENT_CALL_TYPE);
            modelName = intent.getStringExtra(INTENT_CALL_MODEL_NAME);

            // The adapter receives the call type and this activity. Its getCount (3 or 4 in the
            // checks below) decides which page sequence the rest of the class follows.
            guideAdapter = new GuideLineAdapter(this, callType, this);
            pageIndicator = (CircleIndicator) findViewById(R.id.guide_line_viewpager_indicator);

            viewPager.setAdapter(guideAdapter);
            pageIndicator.setViewPager(viewPager, getResources().getDimensionPixelSize(R.dimen.y18), getResources().getDimensionPixelSize(R.dimen.y24));

            if (callType != null)
            {
                // The hotspot flow only shows the notice and stays on the first page; connecting
                // starts later from Next or Wi-Fi settings.
                if (callType.equals(INTENT_CALL_HOTSPOT))
                {
                    if (!runtimeEnv.isPopupDisabled(RuntimeEnv.DisabledPopup.WIFI_CONFIG_NOTI))
                    {
                        showWifiConfigNotiPopup();
                    }
                }
                else if (callType.equals(INTENT_CALL_WIFI))
                {
                    if (!runtimeEnv.isPopupDisabled(RuntimeEnv.DisabledPopup.WIFI_CONFIG_NOTI))
                    {
                        showWifiConfigNotiPopup();
                    }

                    viewPager.setCurrentItem(initialIndex);
                    pageIndicator.removeIndicator(2);
                    pageIndicator.onPageSelected(initialIndex);

                    if (Util.isBlackboxApConnected())
                    {
                        ambaConnection.setNotConnectState();
                        ambaConnection.connectClient(this);

                        finish();
                        overridePendingTransition(0, R.animator.slide_down_info);
                    }
                }
                else if (callType.equals(INTENT_CALL_HOTSPOT_CONNECTED))
                {
                    viewPager.setCurrentItem(3);
                    pageIndicator.setVisibility(View.INVISIBLE);
                }
                else if (callType.equals(INTENT_CALL_OTHER_WIFI)){
                    if (!runtimeEnv.isPopupDisabled(RuntimeEnv.DisabledPopup.WIFI_CONFIG_NOTI))
                    {
                        showWifiConfigNotiPopup();
                    }

                    viewPager.setCurrentItem(initialIndex);
                    pageIndicator.removeIndicator(2);
                    pageIndicator.onPageSelected(initialIndex);

                    if (Util.isBlackboxApConnected())
                    {
                        ambaConnection.setNotConnectState();
                        ambaConnection.connectClient(this, "192.168.225.10");

                        fetchBlackboxApInfo();
                        overridePendingTransition(0, R.animator.slide_down_info);
                    }
                }
                else if (callType.equals(INTENT_CALL_REGIST_WIFI)){
                    // Registration flow: keeps the list of registered UUIDs and connects to the
                    // fixed client address. The guide stays open, and onAmbaStateChanged case 0
                    // handles the outcome.
                    entryData = intent.getStringArrayExtra(INTENT_CALL_ENTRY_DATA);
                    if (!runtimeEnv.isPopupDisabled(RuntimeEnv.DisabledPopup.WIFI_CONFIG_NOTI))
                    {
                        showWifiConfigNotiPopup();
                    }

                    viewPager.setCurrentItem(initialIndex);
                    pageIndicator.removeIndicator(2);
                    pageIndicator.onPageSelected(initialIndex);

                    if (Util.isBlackboxApConnected())
                    {
                        ambaConnection.setNotConnectState();
                        ambaConnection.connectClient(this, "192.168.225.10");
                    }
                }
            }
        }

        // Runs after the adapter is set and regardless of the intent, so every later page
        // animation uses the fixed-speed scroller.
        setFixedSpeedScroller();
    }

    @Override
    protected void onResume() {
        // On a hotspot wait page (page 2 of a three-page guide, or page 3), returning to the
        // activity restarts detection. If the access point is on, the search starts now with a
        // cancellable progress dialog. Otherwise the poll loop that onPause stopped is resumed.
        super.onResume();

        if ((currentPage == 2 && guideAdapter.getCount() == 3) || currentPage == 3)
        {
            if (Util.isApOn(this)){
                Logger.d("HOTSPOT", "[HOTSPOT] onResume search request~~~~~");
                com.jaltato.thinkwarecloud.common.Util.showToast(this, getString(R.string.hotspot_on_noti));
                ProgressDialogUtility.showProgressDialog(this, this);
                // Passes this activity as the progress dialog's cancel listener, so cancelling the
                // dialog reaches onCancel and stops the search.
                BroadcastManager.getSingleton().request(this, searchTimeout);
            }
            else {
                Logger.d("HOTSPOT", "[HOTSPOT] onResume handlerMessage send....");
                Message pollMessage = handler.obtainMessage(0);
                handler.sendMessageDelayed(pollMessage, retryDelay);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll loop while the activity is not visible, so no search starts in the
        // background; onResume re-posts it.
        handler.removeMessages(0);
    }

    /**
     * Search start and failure need no action here; only device additions and completion drive the
     * guide.
     */
    @Override
    public void onSearchBlackboxStart() {

    }


    @Override
    public void onSearchBlackboxFail() {

    }

    @Override
    public void onSearchBlackboxComplete() {
        // An empty list after the search means no camera answered: the progress is cleared and the
        // failure dialog offers to start over. When devices were found nothing happens here,
        // because onAddBlackboxList has handled the connection.
        if (BroadcastManager.getSingleton().deviceListArrayList.size() <= 0)
        {
            ProgressDialogUtility.dismissProgressDialog();
            showNetworkfailDialog();
        }
    }

    @Override
    public void onAddBlackboxList() {
        // Acts only when the list reaches exactly one entry, which is the first camera found. The
        // search is cancelled and the app connects to that camera's reported IP. Later additions,
        // at size 2 and above, are ignored. No new connection starts while one is already
        // Connecting.
        ArrayList<BroadcastDeviceEntry> deviceList = BroadcastManager.getSingleton().deviceListArrayList;
        if (deviceList.size() == 1)
        {
            BroadcastManager.getSingleton().cancel();
            if (ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connecting)
                return;

            // The same reset-then-connect pair appears before every connect call in this class.
            ambaConnection.setNotConnectState();
            ambaConnection.connect(DashcamApplication.getContext(), deviceList.get(0).getValue(BroadcastDeviceEntry.BLACKBOX_IP_ADDRESS));
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Called when the progress dialog is cancelled; stops the running device search.
        BroadcastManager.getSingleton().cancel();
    }

    /**
     * Message 0 is the hotspot poll. If the access point is on, it starts the search and drops any
     * other pending polls; otherwise it re-posts itself after retryDelay. For example, with the
     * first post at 0 s and the hotspot switched on at 5 s, checks run at about 2, 4 and 6 s, and
     * the third starts the search.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch(msg.what){
                case 0:
                    Logger.d(tag, "handleMessage receive...");
                    if(Util.isApOn(DashcamApplication.getContext())) {

                        Logger.d("HOTSPOT", "[HOTSPOT] search request~~~~~~");
                        com.jaltato.thinkwarecloud.common.Util.showToast(GuideLineActivity.this, getString(R.string.hotspot_on_noti));
                        BroadcastManager.getSingleton().request(GuideLineActivity.this, searchTimeout);
                        // Several paths post message 0 (page entry, onResume), so clearing the
                        // queue here ends every parallel poll chain once the search has started.
                        handler.removeMessages(0);
                    }
                    else{
                        Logger.d("HOTSPOT", "[HOTSPOT] message send........");
                        Message pollMessage = handler.obtainMessage(0);
                        handler.sendMessageDelayed(pollMessage, retryDelay);
                    }
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run, and a plain Handler
            // does nothing there.
            return false;
        }
    });


    /**
     * One-button notice with a "do not show again" checkbox. The checkbox is read whichever button
     * is pressed, and a ticked box stores the WIFI_CONFIG_NOTI flag in RuntimeEnv, so onCreate
     * skips this popup next time.
     */
    protected void showWifiConfigNotiPopup()
    {
        popupDialog = new MessageDialog(this);

        popupDialog.setTitle(R.string.information);
        popupDialog.setMainText(R.string.str_wifi_config_noti_contents);
        popupDialog.setSubLeftTextSize(getResources().getDimensionPixelSize(R.dimen.y36));
        popupDialog.setSubLeftTextLineSpacing(getResources().getDimensionPixelSize(R.dimen.y3));

        popupDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        // Hides the second button so confirm is the only choice.
        popupDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);

        popupDialog.setUseCheck(true);
        popupDialog.setCheckLabel(R.string.common_popup_not_show_again);
        popupDialog.setListener(new DialogBase.DialogListener()
        {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex)
            {
                MessageDialog messageDialog = (MessageDialog)dialog;

                if(messageDialog.isChecked()) {
                    runtimeEnv.setPopupDisable(RuntimeEnv.DisabledPopup.WIFI_CONFIG_NOTI, true);
                }

                if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1)
                    dialog.cancel();

                // Clears the reference after a click so onDestroy does not dismiss a dialog that
                // is already closed.
                popupDialog = null;
                return true;
            }
        });

        popupDialog.show();
    }


    /**
     * Shown on page 0 when the connected camera's model id matches the caller's model name. Button
     * 1 dismisses the popup and closes the guide. Button 2 only dismisses it, so the guide stays
     * on its current page.
     */
    protected void showOtherDevicePopup()
    {
        otherDevicePopup = new MessageDialog(this);

        otherDevicePopup.setTitle(R.string.information);
        otherDevicePopup.setMainText(R.string.str_other_device_connection);
        otherDevicePopup.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.button_regist_cancel);
        otherDevicePopup.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);

        otherDevicePopup.setListener(new DialogBase.DialogListener()
        {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex)
            {
                dialog.dismiss();
                if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1)
                {
                    finish();
                }

                popupDialog = null;
                return true;
            }
        });

        otherDevicePopup.show();
    }

    // Callback for GuidePage View Pager
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Records the page and runs its entry action. Page 1 turns Wi-Fi on and asks for location
        // when it is off. Page 2 either starts hotspot polling (three-page guide) or prepares
        // credentials (four-page guide). Page 3 starts polling and the hotspot animation. Page 0
        // has no entry action.
        @Override
        public void onPageSelected(int position) {

            currentPage = position;

            if (currentPage == 1) {
                com.jaltato.thinkwarecloud.common.Util.setWifiEnable(GuideLineActivity.this, true);
                if (LocationUtility.isPlacementInfoOn() == false)
                    showLocationSettingsDialog();
            }
            else if (currentPage == 2) {

                // In the three-page guide, Next is hidden because the page moves on by itself. The
                // poll starts the search, onAddBlackboxList connects, and onAmbaStateChanged case
                // 2 fetches AP info.
                if (guideAdapter.getCount() == 3) {
                    nextButtonLayout.setVisibility(View.GONE);

                    Message pollMessage = handler.obtainMessage(0);
                    handler.sendMessageDelayed(pollMessage, retryDelay);
                } else {

                    // The registration flow reads the camera's AP info and starts network
                    // monitoring instead of showing hotspot credentials.
                    if (callType.equals(INTENT_CALL_REGIST_WIFI))
                    {
                        fetchRegistApInfo();
                    }

                    else
                    {
                        // Retrieve SSID and Password from Hotspot Settings
                        final String[] credentials = getHotspotCredentials();
                        // The adapter fields are filled only when the hotspot info splits into
                        // exactly two parts. Values flagged by checkContainSpecialCharacters are
                        // rejected with a toast and never copied into the adapter.
                        if (credentials != null && credentials.length == 2) {
                            if (Util.checkContainSpecialCharacters(credentials)) {
                                ProgressDialogUtility.dismissProgressDialog();
                                com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.str_do_not_contain_comma));
                                return;
                            }

                            guideAdapter.setSSID(credentials[0]);
                            guideAdapter.setPassword(credentials[1]);
                        }

                    }
                }

            }
            else if (currentPage == 3)
            {
                Intent intent = getIntent();
                // The four-page guide's hotspot page also hides Next and relies on the poll and
                // search to move on.
                nextButtonLayout.setVisibility(View.GONE);
                Message pollMessage = handler.obtainMessage(0);
                handler.sendMessageDelayed(pollMessage, retryDelay);

                guideAdapter.startHotspotAnim();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Handles exit, Next and the three page buttons (Wi-Fi settings, disconnect Wi-Fi, hotspot
     * on). Every exit path uses the same slide-down transition.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_exit)
        {
            finish();
            overridePendingTransition(0, R.animator.slide_down_info);
        }
        else if (v.getId() == R.id.next_btn)
        {
            // The state is read once here and used by both the page 1 and page 2 branches below.
            Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();

            if (viewPager == null)
                return;

            // The page is re-read from the pager before branching, so Next always acts on the page
            // the user sees.
            currentPage = viewPager.getCurrentItem();

            if (currentPage == 0)
            {
                currentPage++;
                viewPager.setCurrentItem(currentPage, true);
            }
            else if (currentPage == 1)
            {
                // Page 1 needs the phone to be on the camera's access point; otherwise only a
                // reconnect toast is shown.
                if (Util.isBlackboxApConnected() == false)
                {
                    String noti = getResources().getString(R.string.blackbox_ap_reconnect);
                    com.jaltato.thinkwarecloud.common.Util.showToast(this, noti);
                }
                else
                {
                    if (connectionState.equals(Enums.AmbaConnectionState.ClientConnected) == true)
                    {
                        // A model that cannot use mobile AP mode cannot continue the hotspot flow,
                        // so the unsupported dialog offers to close the guide instead.
                        if (ModelFunction.get().unsupportsMobileApMode() && TextUtils.equals(callType, INTENT_CALL_HOTSPOT)) {
                            showUnsupportedHotspotDialog();
                            return;
                        }

                        // In the three-page guide, the phone's hotspot SSID and password are sent
                        // to the camera before moving on. infoHotspot is chained inside
                        // addHotspot's callback so it starts only after the first reply. The page
                        // advances when the second reply arrives.
                        if (guideAdapter.getCount() == 3) {
                            ProgressDialogUtility.showProgressDialog(GuideLineActivity.this, this);

                            final String[] credentials = getHotspotCredentials();
                            if (credentials != null && credentials.length == 2) {
                                if (Util.checkContainSpecialCharacters(credentials)) {
                                    ProgressDialogUtility.dismissProgressDialog();
                                    com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.str_do_not_contain_comma));
                                    return;
                                }
                                ambaConnection.addHotspot(credentials[0], credentials[1], new AmbaResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        ambaConnection.infoHotspot(credentials[0], credentials[1], new AmbaResultListener() {
                                            @Override
                                            public void onResult(boolean result) {
                                                ProgressDialogUtility.dismissProgressDialog();
                                                // Pre-increment updates currentPage and passes the
                                                // new index in one step; for example, page 1 moves
                                                // to page 2.
                                                viewPager.setCurrentItem(++currentPage, true);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        else
                        {
                            viewPager.setCurrentItem(++currentPage, true);
                        }
                    }
                    else if (TextUtils.equals(callType, INTENT_CALL_OTHER_WIFI))
                    {
                        ambaConnection.setNotConnectState();
                        ambaConnection.connectClient(this, "192.168.225.10");
                    }
                    else if (TextUtils.equals(callType, INTENT_CALL_REGIST_WIFI))
                    {
                        ambaConnection.setNotConnectState();
                        ambaConnection.connectClient(this, "192.168.225.10");
                    }
                    else
                    {
                        ambaConnection.setNotConnectState();
                        ambaConnection.connectClient(this);
                    }
                }
            }
            else if (currentPage == 2)
            {
                // Only the four-page guide acts on page 2; the three-page guide hides Next there,
                // so any click returns at once.
                if (guideAdapter.getCount() == 4)
                {
                    if(callType.equals(INTENT_CALL_REGIST_WIFI)){
                        // Manual run, so a failed reachability check shows a toast.
                        new NetworkTask(true).execute();
                    }
                    else if (connectionState.equals(Enums.AmbaConnectionState.ClientConnected) == true)
                    {
                        String ssid = guideAdapter.getSSID();
                        String password = guideAdapter.getPassword();

                        final String[] credentials = {ssid, password};

                        // The length rule (8 to 64 characters) is checked before emptiness, so an
                        // empty password gets the length toast. For example, "abc" (3 characters)
                        // gets the length toast. An empty SSID with a 10-character password passes
                        // this check and gets the empty-field toast instead.
                        if (password.length() < 8 || password.length() > 64)
                        {
                            com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.str_netwokr_add_password_restrict));
                            return;
                        }
                        else if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password))
                        {
                            com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.event_network_id_password_input));
                            return;
                        }
                        else if (Util.checkContainSpecialCharacters(credentials)) {
                            com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.str_do_not_contain_comma));

                            return;
                        }
                        // The same add-then-info chain as page 1, but using the values edited in
                        // the adapter; the page moves to the hotspot page after infoHotspot
                        // replies.
                        ProgressDialogUtility.showProgressDialog(GuideLineActivity.this, this);
                        ambaConnection.addHotspot(ssid, password, new AmbaResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                ambaConnection.infoHotspot(ssid, password, new AmbaResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        ProgressDialogUtility.dismissProgressDialog();
                                        viewPager.setCurrentItem(++currentPage, true);
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        // Without a client connection on the credentials page, the guide closes.
                        finish();
                        overridePendingTransition(0, R.animator.slide_down_info);
                    }
                }
                else
                    return;
            }
        }
        else if (v.getId() == R.id.guide_line_detail_2_wifi_setting_btn)
        {
            // A phone hotspot that is on gets a request to turn off. If it still reports on
            // afterwards, the handler stops here without opening Wi-Fi settings.
            if (Util.isApOn(this))
                com.jaltato.thinkwarecloud.common.Util.configApState(this, false);

            if (Util.isApOn(this))
                return;

            com.jaltato.thinkwarecloud.common.Util.setWifiEnable(this, true);
            // Location must be on before Wi-Fi selection continues; otherwise only the location
            // dialog is shown.
            if (LocationUtility.isPlacementInfoOn() == false)
            {
                showLocationSettingsDialog();
                return;
            }

            // On API 28 and above, the system Wi-Fi settings open under request code 45067, which
            // onActivityResult matches. Older versions show the in-app WifiListDialog, which
            // blackboxApConnect and onAmbaStateChanged dismiss once connected.
            if (Build.VERSION.SDK_INT > 27)
            {
                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(wifiIntent, 45067);
            }
            else
            {
                wifiListDialog = new WifiListDialog();
                wifiListDialog.show(getSupportFragmentManager(), "wifiDialog");
            }
        }
        else if (v.getId() == R.id.guide_line_detail_disconnect_wifi_btn)
        {
            // Uses the same request code as the settings button, so coming back also runs
            // blackboxApConnect.
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(wifiIntent, 45067);

        }
        else if (v.getId() == R.id.guide_line_detail_4_hotspot_on_btn)
        {
            // If the access point is already on, the search starts now. Otherwise the app asks
            // Util to turn it on and stops if that fails. After success, the search is started
            // later by the poll loop or by onResume once the access point reports on.
            if (Util.isApOn(this))
            {
                com.jaltato.thinkwarecloud.common.Util.showToast(this, getString(R.string.hotspot_on_noti));
                ProgressDialogUtility.showProgressDialog(GuideLineActivity.this, this);
                BroadcastManager.getSingleton().request(this, searchTimeout);
            }
            else {
                if (!com.jaltato.thinkwarecloud.common.Util.configApState(this, true)) {
                    return;
                }
                ProgressDialogUtility.showProgressDialog(GuideLineActivity.this, this);
                String noti = getString(R.string.hotspot_on_noti);
                com.jaltato.thinkwarecloud.common.Util.showToast(this, noti);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked; returning from Wi-Fi settings under this request code is
        // enough to try the camera connection.
        if (requestCode == 45067)
        {
            Log.d(tag, "result ok");
            blackboxApConnect();
        }
    }

    /**
     * Continues the guide after the user may have joined the camera's access point, and does
     * nothing unless the phone is on it. When already ClientConnected on page 1, it sends hotspot
     * credentials or finishes. When no connection exists or is in progress, it starts one and
     * leaves the outcome to onAmbaStateChanged. When ClientConnected on another page, neither
     * branch runs.
     */
    public void blackboxApConnect()
    {
        if (Util.isBlackboxApConnected() == false)
            return;

        Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();
        Log.d("APCONNECT", "state : " + connectionState);
        if (connectionState.equals(Enums.AmbaConnectionState.ClientConnected) && viewPager.getCurrentItem() == 1)
        {
            if (ModelFunction.get().unsupportsMobileApMode() && TextUtils.equals(callType, INTENT_CALL_HOTSPOT)) {
                showUnsupportedHotspotDialog();
                return;
            }

            if (wifiListDialog != null && wifiListDialog.isVisible()){
                wifiListDialog.dismiss();
                wifiListDialog = null;
            }

            // Only the hotspot flow continues to a hotspot page; every other flow is done once the
            // client connection exists.
            if (callType.equals(INTENT_CALL_HOTSPOT)) {

                ProgressDialogUtility.showProgressDialog(this, this);

                if (guideAdapter.getCount() == 3) {
                    final String[] credentials = getHotspotCredentials();
                    if (credentials != null && credentials.length == 2)
                    {
                        // Unlike onClick, rejected credentials here still advance the page before
                        // the toast.
                        if (Util.checkContainSpecialCharacters(credentials)) {
                            ProgressDialogUtility.dismissProgressDialog();
                            viewPager.setCurrentItem(++currentPage, true);

                            com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.str_do_not_contain_comma));
                            return;
                        }

                        // add hotspot
                        ambaConnection.addHotspot(credentials[0], credentials[1], new AmbaResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                ambaConnection.infoHotspot(credentials[0], credentials[1], new AmbaResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        ProgressDialogUtility.dismissProgressDialog();
                                        viewPager.setCurrentItem(++currentPage, true);
                                    }
                                });
                            }
                        });
                    }
                }
                else {
                    // Four-page guide: moves on to the credentials page without sending anything,
                    // because Next on that page sends what the user entered.
                    ProgressDialogUtility.dismissProgressDialog();
                    viewPager.setCurrentItem(++currentPage, true);
                }
            }
            else {
                finish();
                overridePendingTransition(0, R.animator.slide_down_info);
            }
        }
        else if (ambaConnection.getConnectionState() != Enums.AmbaConnectionState.ClientConnecting &&
                ambaConnection.getConnectionState() != Enums.AmbaConnectionState.ClientConnected &&
                ambaConnection.getConnectionState() != Enums.AmbaConnectionState.Connecting)
        {
            if(callType.equals(INTENT_CALL_OTHER_WIFI) ||  callType.equals(INTENT_CALL_REGIST_WIFI)) {
                ambaConnection.setNotConnectState();
                ambaConnection.connectClient(this, "192.168.225.10");
            }
            else {
                ambaConnection.setNotConnectState();
                ambaConnection.connectClient(this);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back uses the same slide-down transition as the other exits.
        overridePendingTransition(0, R.animator.slide_down_info);
    }

    @Override
    public void onAmbaStateChanged() {
        // Dispatches each connection change by page. Page 0 handles connects started in onCreate,
        // page 1 handles connects from Next or blackboxApConnect, and pages 2 and 3 handle the
        // connect made after a broadcast search finds the camera.
        super.onAmbaStateChanged();

        Enums.AmbaConnectionState connectionState = ambaConnection.getConnectionState();

        switch (currentPage)
        {
            case 0:

                // A Connected state on page 0 with a matching model shows the other-device popup
                // and stops; any other model goes straight to fetching AP info. In that case the
                // ClientConnected check below is false, so nothing more runs.
                if (connectionState.equals(Enums.AmbaConnectionState.Connected))
                {
                    if (isSameModel())
                    {
                        showOtherDevicePopup();
                        return;
                    }
                    else
                        fetchBlackboxApInfo();
                }

                if (connectionState.equals(Enums.AmbaConnectionState.ClientConnected))
                {

                    if (callType.equals(INTENT_CALL_OTHER_WIFI)) {
                        // Models without communication type leave through the accept-terms
                        // broadcast and close the guide without fetching AP info.
                        if (ModelFunction.get().supportsCommunicationtype() == false) {
                            Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS");
                            sendBroadcast(intent);
                            finish();
                            overridePendingTransition(0, R.animator.slide_down_info);
                            break;
                        }
                        fetchBlackboxApInfo();
                    }
                    else if (callType.equals(INTENT_CALL_REGIST_WIFI))
                    {
                        fetchBlackboxApInfo();
                    }
                }
                else if (connectionState.equals(Enums.AmbaConnectionState.NotConnected))
                {
                    // In the registration flow, losing the connection on page 0 sends the
                    // accept-terms broadcast and closes the guide.
                    if (callType.equals(INTENT_CALL_REGIST_WIFI))
                    {
                        Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS");
                        sendBroadcast(intent);

                        finish();
                        overridePendingTransition(0, R.animator.slide_down_info);

                    }
                }
                break;
            case 1:
                // A client connection on page 1 closes any Wi-Fi list dialog first, since that
                // dialog is no longer needed.
                if(connectionState.equals(Enums.AmbaConnectionState.ClientConnected))
                {
                    if (wifiListDialog != null && wifiListDialog.isVisible()){
                        wifiListDialog.dismiss();
                        wifiListDialog = null;
                    }
                    ModelFunction function = ModelFunction.get();
                    if (callType.equals(INTENT_CALL_REGIST_WIFI))
                    {
                        ProgressDialogUtility.dismissProgressDialog();

                        // The UUID checked is the same value that requestBlackboxCreate sends as
                        // uuid. If it is already registered, its connection history is deleted, a
                        // toast explains why, and the guide closes. Otherwise the guide moves to
                        // page 2, where fetchRegistApInfo runs.
                        if(isInEntryData(runtimeEnv.getUUID()))
                        {
                            deleteConnectionHistory();
                            com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.str_is_already_registered_device));
                            finish();
                            overridePendingTransition(0, R.animator.slide_down_info);
                        }
                        else {
                            viewPager.setCurrentItem(++currentPage, true);
                        }
                    }

                    else {
                        // From here on the steps mirror blackboxApConnect: the unsupported-model
                        // dialog, the hotspot credential push, or fetching AP info for other
                        // Wi-Fi, and finishing for any other flow.
                        if (function.unsupportsMobileApMode() && TextUtils.equals(callType, INTENT_CALL_HOTSPOT)) {
                            showUnsupportedHotspotDialog();
                            return;
                        }

                    if (callType.equals(INTENT_CALL_HOTSPOT))
                    {
                        ProgressDialogUtility.showProgressDialog(this, this);

                        if (guideAdapter.getCount() == 3) {
                            final String[] credentials = getHotspotCredentials();
                            if (credentials != null && credentials.length == 2)
                            {
                                // Rejected hotspot credentials still advance the page before the
                                // toast, as in blackboxApConnect.
                                if (Util.checkContainSpecialCharacters(credentials)) {
                                    ProgressDialogUtility.dismissProgressDialog();
                                    viewPager.setCurrentItem(++currentPage, true);
                                    com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.str_do_not_contain_comma));
                                    return;
                                }

                                ambaConnection.addHotspot(credentials[0], credentials[1], new AmbaResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        ambaConnection.infoHotspot(credentials[0], credentials[1], new AmbaResultListener() {
                                            @Override
                                            public void onResult(boolean result) {
                                                ProgressDialogUtility.dismissProgressDialog();
                                                viewPager.setCurrentItem(++currentPage, true);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        else {
                            ProgressDialogUtility.dismissProgressDialog();
                            viewPager.setCurrentItem(++currentPage, true);
                        }
                    }
                    else if (callType.equals(INTENT_CALL_OTHER_WIFI)) {
                        fetchBlackboxApInfo();

                    }

                    else {
                        finish();
                        overridePendingTransition(0, R.animator.slide_down_info);
                    }
                    }
                }
                break;

            case 2:

                // On page 2 of the three-page guide, a Connected state from the search-triggered
                // connect clears the progress dialog and fetches AP info.
                if ((guideAdapter.getCount() == 3 || currentPage == 3) && connectionState.equals(Enums.AmbaConnectionState.Connected))
                {
                    ProgressDialogUtility.dismissProgressDialog();
                    fetchBlackboxApInfo();
                }
                break;
            case 3:
                // On the four-page guide's hotspot page, the search-triggered Connected state goes
                // straight to fetching AP info.
                if(connectionState.equals(Enums.AmbaConnectionState.Connected))
                {
                    fetchBlackboxApInfo();
                }

                break;
        }
    }


    /**
     * Reads the camera's AP info, writes this phone's identity to it when needed, then picks the
     * exit. With a session, a cloud-capable model and a latest-menu value of 1, it registers
     * through requestBlackboxCreate. With a session and anything else, it simply closes. Without a
     * session, it sends the accept-terms broadcast and closes. Models without communication type
     * close at once.
     */
    private void fetchBlackboxApInfo()
    {
        ModelFunction modelFunction = ModelFunction.get();
        if (modelFunction.supportsCommunicationtype() == false)
        {
            finish();
            overridePendingTransition(0, R.animator.slide_down_info);
            return;
        }

        AmbaConnection ambaConnection = AmbaConnection.getInstance();
        ambaConnection.getBlackboxApInfo(new AmbaResultJsonListener()
        {
            @Override
            public void onResult(boolean result, JSONObject json)
            {
                // The reply can arrive after the activity started finishing; in that case all
                // work, including the exit step, is skipped.
                if (isFinishing() == false)
                {
                    String ssid = "";
                    String password = "";
                    String phoneIndex = "";
                    String phoneId = "";
                    String phoneUUID;

                    try
                    {
                        // getString throws JSONException for a missing key, so fields read before
                        // the failure keep their values and the rest stay "". For example, if
                        // INDEX is present but PHONE_ID is missing, the catch sends setPhoneId
                        // with this device's UUID. If INDEX is missing too, the catch returns
                        // without writing anything.
                        ssid = json.getString("SSID");
                        password = json.getString("PASSWORD");
                        phoneIndex = json.getString("INDEX");
                        phoneId = json.getString("PHONE_ID");
                        phoneUUID = runtimeEnv.getDeviceUUID();

                        boolean notNeedToSetPhoneInfo = false;
                        if(modelFunction.supportsCommunicationtype() && modelFunction.unsupportsMobileApMode())
                        {
                            if(!TextUtils.isEmpty(phoneId) && TextUtils.isEmpty(phoneId))
                                notNeedToSetPhoneInfo = true;
                        }
                        else
                            {
                            // The write is skipped when the camera already stores this phone's
                            // device UUID as PHONE_ID; any other value, including empty, triggers
                            // setPhoneId.
                            if(!TextUtils.isEmpty(phoneId) && phoneId.equals(phoneUUID))
                                notNeedToSetPhoneInfo = true;
                        }

                        if(!notNeedToSetPhoneInfo) {
                            ambaConnection.setPhoneId(null, phoneIndex, ssid, password, phoneUUID);
                        }
                    }
                    catch (JSONException e)
                    {
                        if(TextUtils.isEmpty(phoneIndex) && TextUtils.isEmpty(phoneId))
                        {
                            Logger.d(tag, "phoneid, index isEmpty");
                            return;
                        }

                        phoneId = runtimeEnv.getDeviceUUID();
                        ambaConnection.setPhoneId(null, phoneIndex, ssid, password, phoneId);
                    }
                    finally {
                        // This sits in finally, so it runs even when the catch returns early
                        // because INDEX and PHONE_ID are both missing.
                        if (!TextUtils.isEmpty(runtimeEnv.getSessionId())) {
                            int latestMenu = runtimeEnv.getLatestMenu();
                            if (com.jaltato.thinkwarecloud.common.Util.isSupportCloudFunctionModel(DashcamApplication.getContext(), ambaConnection.getModelName()) && 1 == latestMenu) {
                                requestBlackboxCreate();
                            } else {
                                finish();
                                overridePendingTransition(0, R.animator.slide_down_info);
                            }
                        } else {
                            Intent intent = new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS");
                            sendBroadcast(intent);
                            finish();
                            overridePendingTransition(0, R.animator.slide_down_info);
                        }
                    }
                }
            }
        });
    }

    /**
     * Registers networkCallback with a default NetworkRequest on API 21 and above, where
     * registerNetworkCallback exists; older versions get no monitoring, so only the manual Next
     * check can continue registration there.
     */
    private void registerNetworkMonitor()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) DashcamApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }
    }

    /**
     * Unregistering a callback that is not registered throws IllegalArgumentException. The catch
     * matters because both onDestroy and NetworkTask call this, whether or not monitoring was ever
     * started.
     */
    private void unregisterNetworkMonitor()
    {
        try
        {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager)DashcamApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Registration variant of the AP-info fetch. It always writes this phone's UUID to the camera,
     * records the model name, and starts network monitoring so that regaining internet on page 2
     * starts a silent NetworkTask. Unlike fetchBlackboxApInfo, it never finishes the activity or
     * sends the request itself.
     */
    private void fetchRegistApInfo()
    {
        ModelFunction modelFunction = ModelFunction.get();
        if (modelFunction.supportsCommunicationtype() == false)
        {
            finish();
            overridePendingTransition(0, R.animator.slide_down_info);
            return;
        }

        AmbaConnection ambaConnection = AmbaConnection.getInstance();
        ambaConnection.getBlackboxApInfo(new AmbaResultJsonListener()
        {
            @Override
            public void onResult(boolean result, JSONObject json)
            {
                if (isFinishing() == false)
                {
                    String ssid = "";
                    String password = "";
                    String phoneIndex = "";
                    String phoneId = "";
                    String phoneUUID;

                    try
                    {

                        ssid = json.getString("SSID");
                        password = json.getString("PASSWORD");
                        phoneIndex = json.getString("INDEX");
                        phoneId = json.getString("PHONE_ID");
                        phoneUUID = runtimeEnv.getDeviceUUID();

                        ambaConnection.setPhoneId(null, phoneIndex, ssid, password, phoneUUID);
                    }
                    catch (JSONException e)
                    {
                        if(TextUtils.isEmpty(phoneIndex) && TextUtils.isEmpty(phoneId))
                        {
                            Logger.d(tag, "phoneid, index isEmpty");
                            return;
                        }

                        phoneId = runtimeEnv.getDeviceUUID();
                        ambaConnection.setPhoneId(null, phoneIndex, ssid, password, phoneId);
                    }
                    finally {
                        // Being in finally, the model name is captured and monitoring starts even
                        // after the catch's early return. requestBlackboxCreate and
                        // onListCompleted later use this name in place of whatever getModelName
                        // returns by then.
                        selectedModelName = ambaConnection.getModelName();
                        registerNetworkMonitor();
                    }

                }
            }
        });

    }

    /**
     * Removes the stored connection history entry keyed by the runtime UUID.
     */
    private void deleteConnectionHistory() {
        ConnectionHistoryManager mgr = ConnectionHistoryManager.getInstance(DashcamApplication.getContext());
        mgr.deleteConnectionHistory(runtimeEnv.getUUID());
    }

    /**
     * The URL comes from the request_blackbox_create format filled with the server URL. The JSON
     * body holds uuid, model, the model name in Base64 as nickname, and communicationYn set to "Y"
     * or "N". For example, model "X1" encodes to "WDE=" followed by the newline that
     * Base64.DEFAULT appends. The uuid is also sent as a header so onListCompleted can read it
     * back from the request.
     */
    private void requestBlackboxCreate() {

        String requestUrl = String.format(getResources().getString(R.string.request_blackbox_create), RequestHelper.getServerUrl());
        RuntimeEnv env = RuntimeEnv.getInstance(DashcamApplication.getContext());
        String uuid = env.getUUID();
        String model = TextUtils.isEmpty(selectedModelName) ? ambaConnection.getModelName() : selectedModelName;
        String communicationYn = ModelFunction.get().supportsCommunicationtype() ? "Y" : "N";

        Map<String, String> body = new HashMap<String, String>();
        try {
            body.put("uuid", uuid);
            body.put("model", model);
            body.put("nickname", new String(Base64.encode(model.getBytes(), Base64.DEFAULT)));
            body.put("communicationYn", communicationYn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> header = new HashMap<String, String>();
        header.put("uuid", uuid);


        RequestHelper.requestSgw("blackbox.create", requestUrl, JsonUtil.mapToJsonString(body), this, header, handler);
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        // Only the create request is handled. The result code is read from the first header entry
        // of the reply.
        if (worker instanceof BlackboxCreateWorker) {
            BlackboxCreateWorker blackboxCreateWorker = (BlackboxCreateWorker) worker;
            HeaderEntry headerEntry = blackboxCreateWorker.getHeaderInfo().get(0);
            String returnCode = headerEntry.getValue("resultCd");
            HashMap<String, String> reqHeader = request.getHeaderProperty();

            Intent intent;
            // "000" opens the completion screen with the model name. "330" opens the
            // already-exists screen with the uuid taken from the request header. Any other code
            // records the connection history for the runtime UUID and model, then opens the
            // failure screen. Every outcome closes the guide.
            if (returnCode.equals("000")) {
                Logger.d(tag, "========================== Blackbox Regi Complete ===============================");
                intent = new Intent(this, BlackboxRegiCompleteActivity.class);
                String model = TextUtils.isEmpty(selectedModelName) ? ambaConnection.getModelName() : selectedModelName;
                intent.putExtra("device_name", model);
                startActivity(intent);
            } else if (returnCode.equals("330")) {

                String uuid = "";
                if(reqHeader!=null) uuid = reqHeader.get("uuid");
                intent = new Intent(this, RegistFailAlreadyExistActivity.class);
                intent.putExtra("uuid", uuid);
                startActivity(intent);
            } else {
                String model = TextUtils.isEmpty(selectedModelName) ? ambaConnection.getModelName() : selectedModelName;
                ConnectionHistoryManager mgr = ConnectionHistoryManager.getInstance(DashcamApplication.getContext());
                mgr.checkConnectionHistory(RuntimeEnv.getInstance(DashcamApplication.getContext()).getUUID(), model);

                intent = new Intent(this, RegistFailActivity.class);
                startActivity(intent);
            }
            finish();
            overridePendingTransition(0, R.animator.slide_down_info);
        }
    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // A failed list request is only logged; the progress state and page stay as they are.
        Logger.d("CHECKS", "onListFailed(" + worker + ", " + request + ")");
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // Network failures, blocked networks and parsing errors all show the same generic
        // network-error toast and leave the guide open.
        Logger.d("CHECKS", "onNetworkFailed(" + worker + ", " + request + ")");
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onNetworkBlock(" + worker + ", " + request + ")");
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onParsingException(" + worker + ", " + request + ")");
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        // An expired session is only logged here.
        Logger.d("CHECKS", "onSessionExpired(" + worker + ", " + request + ")");
    }

    @Override
    protected void onDestroy() {

        // Teardown order: network monitoring, progress dialog, device search, any popup still
        // showing, pager views, and finally the pending poll, so no message 0 runs after
        // destruction.
        unregisterNetworkMonitor();

        ProgressDialogUtility.dismissProgressDialog();
        super.onDestroy();

        BroadcastManager.getSingleton().cancel();

        if (popupDialog != null)
        {
            if (popupDialog.isShowing())
            {
                popupDialog.dismiss();
                popupDialog = null;
            }
        }

        if (otherDevicePopup != null)
        {
            if (otherDevicePopup.isShowing())
            {
                otherDevicePopup.dismiss();
                otherDevicePopup = null;
            }
        }

        if(viewPager != null){
            viewPager.removeAllViews();
        }

        handler.removeMessages(0);
    }

    /**
     * Confirm dismisses the dialog and opens the location settings. If starting that activity
     * throws, the accessibility settings open instead. Cancel only dismisses, and location is not
     * re-checked afterwards.
     */
    private void showLocationSettingsDialog()
    {
        MessageDialog dialog = new MessageDialog(this);

        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setTitle(R.string.information);
        dialog.setMainText(getResources().getString(R.string.dialog_gps_body));
        dialog.setListener(new DialogBase.DialogListener()
        {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex)
            {
                if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1)
                {
                    dialog.dismiss();
                    try
                    {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e)
                    {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Cannot be dismissed by touching outside. Button 1 disconnects from the camera and then falls
     * through into button 2's code, so both buttons dismiss the dialog and close the guide; only
     * button 1 drops the connection.
     */
    private void showUnsupportedHotspotDialog()
    {
        MessageDialog dialog = new MessageDialog(this);

        dialog.setTitle(R.string.common_notice);
        dialog.setMainText(R.string.str_unsupported_hotspot_model);
        dialog.setSubCenterText(R.string.str_maintain_wifi_connection);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new DialogBase.DialogListener()
        {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex)
            {
                boolean dismissDialog = true;

                switch (buttonIndex)
                {
                    case BUTTON_1:
                        ambaConnection.disconnect();
                    case BUTTON_2:
                        dialog.dismiss();
                        finish();
                        overridePendingTransition(0, R.animator.slide_down_info);
                        break;
                }

                return dismissDialog;
            }
        });

        dialog.show();
    }

    /**
     * Shown when a search finds no camera. Confirm and back-cancel run the same steps: clear the
     * stored SSID and password, return to the welcome screen unless the guide came from
     * HOTSPOT_CONNECTED, and close the guide.
     */
    private void showNetworkfailDialog()
    {
        final MessageDialog dialog = new MessageDialog(this);

        dialog.setTitle(R.string.common_notice);
        dialog.setMainText(R.string.dialog_hotspot_conn_main_text);
        dialog.setSubCenterText(R.string.dialog_hotspot_re_conn_text);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        // Outside touches are ignored, so only the button or back can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                RuntimeEnv env = RuntimeEnv.getInstance(DashcamApplication.getContext());
                env.setSsid("", "");
                env.setSsidPassword("");

                dialog.dismiss();
                if (!callType.equals(INTENT_CALL_HOTSPOT_CONNECTED)) {
                    Intent intent = new Intent(GuideLineActivity.this, WelcomActivity.class);
                    startActivity(intent);
                }

                finish();
            }
        });
        dialog.setListener(new DialogBase.DialogListener()
        {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex)
            {
                switch (buttonIndex)
                {
                    case BUTTON_1:
                    {
                        RuntimeEnv env = RuntimeEnv.getInstance(DashcamApplication.getContext());
                        env.setSsid("", "");
                        env.setSsidPassword("");

                        dialog.dismiss();
                        // Callers that opened the guide with an already connected hotspot are
                        // simply returned to, without the welcome screen.
                        if (!callType.equals(INTENT_CALL_HOTSPOT_CONNECTED)) {
                            Intent intent = new Intent(GuideLineActivity.this, WelcomActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }
                    break;
                }

                return true;
            }
        });

        dialog.show();
    }

}
