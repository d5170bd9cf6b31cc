/*
 * Screen where the user enters an SSID and password to add a hotspot to the connected dashcam. On
 * save, the input is checked first. Models that support cloud functions then ask the server for
 * their location-terms agreement: a "Y" agreement leads straight to addHotspot, while other
 * replies open AcceptTermsActivity, and its DONE result also calls addHotspot. Once the camera has
 * added the hotspot, models that support the communication type read the hotspot list back and
 * write a phone id to the matching entry before the screen closes. Losing the camera connection
 * closes the screen at any point.
 */
package com.jaltato.thinkwarecloud.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.entry.LocationTermsAgreeInfoEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsAgreeInfoWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;
import com.jaltato.thinkwarecloud.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetworkAddActivity extends BaseActivity implements IContentListListener, DialogInterface.OnCancelListener {

    private static final String TAG = NetworkAddActivity.class.getSimpleName();
    /**
     * Request code used to start AcceptTermsActivity and to recognise its result in
     * onActivityResult.
     */
    public static int REQUEST_CODE_NETWORKADD = 100;
    private EditText ssidInput;
    private EditText passwordInput;
    private Button saveButton;
    private RelativeLayout exitLayout;
    /**
     * Created when the activity is constructed on the main thread and passed to requestSgw with
     * the terms request.
     */
    private Handler handler = new Handler();
    /**
     * Body of the latest terms reply, set and read only in onListCompleted.
     */
    private ArrayList<LocationTermsAgreeInfoEntry> termsInfoList = null;
    public RuntimeEnv mRuntimeEnv = null;
    public AmbaConnection mAmbaConn = null;
    /**
     * Entries parsed from the camera's "phone_id_info" reply, replaced on each requestPhoneIdList
     * result.
     */
    private ArrayList<AmbaConnection.HotspotList> hotspotList = null;
    private ModelFunction modelFunction = null;

    /**
     * Extra keys for AcceptTermsActivity: the terms key always carries "network_add" and the SSID
     * key carries the entered SSID.
     */
    public static String INTENT_KEY_TERMS = "intent_key_terms";
    public static String INTENT_KEY_SSID = "intent_key_ssid";

    /**
     * Handles the exit and save buttons; save runs three input checks in order, and any failing
     * check shows a toast and stops before a request is sent.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_exit:
                    finish();
                    break;
                case R.id.hotspot_add_save_access:
                    String ssid = ssidInput.getText().toString();
                    String password = passwordInput.getText().toString();

                    // An empty SSID or password stops here, before the length check.
                    if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
                        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.event_network_id_password_input));
                        return;
                    }

                    // The password must be 8 to 64 characters inclusive: 7 characters shows the
                    // restriction toast, while 8 or 64 pass.
                    if (password.length() < 8 || password.length() > 64) {
                        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.str_netwokr_add_password_restrict));
                        return;
                    }

                    // Both strings are checked in one call, so a match in either one blocks
                    // saving.
                    if (Util.checkContainSpecialCharacters(new String[]{ssid, password})) {
                        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getResources().getString(R.string.str_do_not_contain_comma));
                        return;
                    }

                    String modelName = mRuntimeEnv.getModelId();

                    // Cloud-capable models need the location terms agreement before adding a hotspot
                    if (com.jaltato.thinkwarecloud.common.Util.isSupportCloudFunctionModel(DashcamApplication.getContext(), modelName)){
                        // The phone id sent is the device UUID followed by the SSID, e.g. device
                        // UUID "abc" with SSID "Car" gives "abcCar", built the same way as the id
                        // later written by setPhoneId.
                        requestLocationTerms(mRuntimeEnv.getUUID(), mRuntimeEnv.getDeviceUUID()+ssid);
                    }else {
                        // Models without cloud functions skip the server call and add the hotspot
                        // directly.
                        addHotspot(ssidInput.getText().toString(), passwordInput.getText().toString());
                    }


                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binds views, listeners and the typeface. It must run after
     * setContentView.
     */
    private void initViews() {
        ssidInput = (EditText) findViewById(R.id.input_ssid);
        passwordInput = (EditText) findViewById(R.id.input_password);

        saveButton = (Button) findViewById(R.id.hotspot_add_save_access);
        exitLayout = (RelativeLayout) findViewById(R.id.btn_exit);
        saveButton.setText(getResources().getString(R.string.save));
        exitLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        // Walks the view tree once from the decor root, so only views already inflated get the
        // runtime typeface.
        com.jaltato.thinkwarecloud.common.Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());
    }

    /**
     * Shows the progress dialog with this activity as its cancel listener, then posts uuid and the
     * clipped phone id as JSON under "location.getlocagreeinfo"; the reply arrives in
     * onListCompleted.
     */
    private void requestLocationTerms(String uuid, String phoneId) {
        ProgressDialogUtility.showProgressDialog(NetworkAddActivity.this, this);
        String api = getResources().getString(R.string.request_agree_info_location_terms);
        String url = String.format(api, RequestHelper.getServerUrl());

        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("uuid", uuid);
            map.put("phoneId", Util.clippingText(phoneId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestHelper.requestSgw("location.getlocagreeinfo", url, JsonUtil.mapToJsonString(map), this, null, handler);
    }


    private void addHotspot(final String ssid, final String password) {
        // The progress dialog stays up while the camera processes the add; requestPhoneIdList's
        // callbacks or onDestroy dismiss it.
        ProgressDialogUtility.showProgressDialog(NetworkAddActivity.this, this);
        AmbaConnection.getInstance().addHotspot(ssid, password, new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                // Both outcomes of the add take the same path: models that support the
                // communication type go on to bind a phone id, and the others close the screen at
                // once.
                if (true == modelFunction.supportsCommunicationtype()) {
                    requestPhoneIdList(ssid, password);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int reqCode, int result, Intent data) {
        Logger.v(TAG, "onActivityResult: reqCode=" + reqCode + " result=" + result);

        // Only results from the terms screen are handled: DONE adds the hotspot with the current
        // field values, BACK closes the screen, and any other code only reaches super.
        if (reqCode == REQUEST_CODE_NETWORKADD) {
            Logger.v(TAG, "Result from : " + result);
            if (result == AcceptTermsActivity.RESULT_CODE_DONE) {
                Logger.d("JROH", "RESULT_CODE_DONE");
                addHotspot(ssidInput.getText().toString(), passwordInput.getText().toString());

            } else if (result == AcceptTermsActivity.RESULT_CODE_BACK) {
                Logger.d("JROH", "RESULT_CODE_BACK");
                finish();
            }
        }

        super.onActivityResult(reqCode, result, data);
    }

    @Override
    public void onAmbaStateChanged() {
        super.onAmbaStateChanged();

        Enums.AmbaConnectionState state = AmbaConnection.getInstance().getConnectionState();
        // Every later step talks to the camera, so a NotConnected state ends the screen.
        if(state.equals(Enums.AmbaConnectionState.NotConnected)){
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_add);

        // Singletons are fetched before initViews, so mRuntimeEnv and modelFunction are set before
        // any click can use them.
        mAmbaConn = AmbaConnection.getInstance();
        mRuntimeEnv = RuntimeEnv.getInstance(this);
        modelFunction = ModelFunction.get();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing, e.g. when addHotspot's non-communication branch
        // calls finish without a dismiss.
        ProgressDialogUtility.dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onListCompleted(AbstractContentListWorker abstractContentListWorker, ContentListRequest contentListRequest) {

        // Only terms replies are handled here; replies from other workers are ignored.
        if (abstractContentListWorker instanceof LocationTermsAgreeInfoWorker) {
            LocationTermsAgreeInfoWorker worker = (LocationTermsAgreeInfoWorker) abstractContentListWorker;
            ArrayList<HeaderEntry> headerInfo = worker.getHeaderInfo();

            // The result code comes from the first header entry.
            String resultCode = headerInfo.get(0).getValue("resultCd");

            // Code "000" with a first body entry whose locTermsAgreeYn is "Y" adds the hotspot.
            // "000" with any other value or an empty body, and code "703", both open
            // AcceptTermsActivity for a result. Any other code shows the network error toast with
            // the code in brackets, e.g. "[500]".
            if (resultCode.equals("000")) {
                termsInfoList = worker.getBodyInfo();
                if (termsInfoList != null && termsInfoList.size() > 0) {
                    if (TextUtils.equals(termsInfoList.get(0).getValue("locTermsAgreeYn"), "Y")) {
                        addHotspot(ssidInput.getText().toString(), passwordInput.getText().toString());
                    } else {
                        Intent intent = new Intent(this, AcceptTermsActivity.class);
                        intent.putExtra(INTENT_KEY_TERMS, "network_add");
                        intent.putExtra(INTENT_KEY_SSID, ssidInput.getText().toString());
                        startActivityForResult(intent, REQUEST_CODE_NETWORKADD);
                    }
                } else {
                    Intent intent = new Intent(this, AcceptTermsActivity.class);
                    intent.putExtra(INTENT_KEY_TERMS, "network_add");
                    intent.putExtra(INTENT_KEY_SSID, ssidInput.getText().toString());
                    startActivityForResult(intent, REQUEST_CODE_NETWORKADD);
                }
            } else if (resultCode.equals("703")) {
                Intent intent = new Intent(this, AcceptTermsActivity.class);
                intent.putExtra(INTENT_KEY_TERMS, "network_add");
                intent.putExtra(INTENT_KEY_SSID, ssidInput.getText().toString());
                startActivityForResult(intent, REQUEST_CODE_NETWORKADD);
            } else {
                com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCode + "]");
            }

            // Reached after each branch of the terms reply.
            ProgressDialogUtility.dismissProgressDialog();
        }
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker abstractContentListWorker, ContentListRequest contentListRequest) {

    }

    @Override
    public void onSessionExpired(AbstractContentListWorker abstractContentListWorker, ContentListRequest contentListRequest) {

    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker abstractContentListWorker, ContentListRequest contentListRequest) {

    }

    @Override
    public void onParsingException(AbstractContentListWorker abstractContentListWorker, ContentListRequest contentListRequest) {

    }

    @Override
    public void onListFailed(AbstractContentListWorker abstractContentListWorker, ContentListRequest contentListRequest) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the camera's "phone_id_info" list, then looks for the entry whose ssid and password
     * both equal the values just added, and writes a phone id of device UUID + SSID at that
     * entry's index. The screen closes when setPhoneId reports back, or at once if the list is
     * null or no entry matches.
     */
    public void requestPhoneIdList(final String ssid, final String password){
        mAmbaConn.getHotspotList(new AmbaFile.HotspotResuleListener() {
            @Override
            public void onHotspotResult(byte[] bytes) {
                if(bytes == null){
                    ProgressDialogUtility.dismissProgressDialog();
                    finish();
                }else{
                    // The camera's raw bytes are parsed into entries carrying index, ssid and
                    // password.
                    hotspotList = mAmbaConn.getPhoneIdArrayList(bytes);
                    boolean matched = false;
                    // Bind the phone id to the hotspot entry that matches the saved ssid and password
                    for (int i = 0; i < hotspotList.size(); i ++){
                        // The loop does not stop at a match, so each matching entry gets its own
                        // setPhoneId call and its own finish.
                        if (TextUtils.equals(hotspotList.get(i).ssid, ssid) && TextUtils.equals(hotspotList.get(i).password, password)){
                            matched = true;
                            AmbaConnection.HotspotList selectHotspotList = hotspotList.get(i);
                            mAmbaConn.setPhoneId(new AmbaResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    ProgressDialogUtility.dismissProgressDialog();
                                    finish();
                                }
                            }, selectHotspotList.index, selectHotspotList.ssid, selectHotspotList.password, mRuntimeEnv.getDeviceUUID() + selectHotspotList.ssid);
                            Logger.d("JRTEST", "getHotspotList = " + selectHotspotList.toString());
                        }
                    }
                    // With no matching entry (the add failed), the screen closes as with no list.
                    if (!matched) {
                        ProgressDialogUtility.dismissProgressDialog();
                        finish();
                    }
                }
            }
        }, "phone_id_info");
    }
}
