/*
 * Shows a settings list of notification toggles: one kept only in a local preference, and four
 * whose state is held on the server and mirrored into local preferences. On each resume the
 * fragment asks the server for the current settings (push.get), and onListCompleted writes each
 * returned value to its preference and its list item. Tapping a server-backed toggle sends a
 * push.set request carrying the opposite of the stored preference. The request's header properties
 * keep the toggle's name and the value sent, so the reply handler can update the matching
 * preference and item.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.PushAlramGetEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.AccountNotificationModifyWorker;
import com.jaltato.thinkwarecloud.network.worker.PushAlramGetWorker;
import com.jaltato.thinkwarecloud.network.worker.PushAlramSetWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸쉬알람 설정
 */
public class PushAlarmFrag extends PrefBaseFrag implements IContentListListener {

    private static final String TAG = "PushAlarmFrag";
    /**
     * Ids given to the list items in setListItems; onItemSelected and the reply handlers pass them
     * to getItemById, so they must stay distinct. The header id has no action.
     */
    private static final int ITEM_FIRMWARE = 1;
    private static final int ITEM_HEADER = 2;
    private static final int ITEM_GEOFENCE = 3;
    private static final int ITEM_DRIVING_SHOCK = 4;
    private static final int ITEM_PARKING_BIG_SHOCK = 5;
    private static final int ITEM_PARKING_SHOCK = 6;

    /**
     * Numeric type codes written into the push.set request body, one for each server-backed
     * toggle.
     */
    private final String TYPE_GEOFENCE = "1";
    private final String TYPE_EMERGENCY = "2";
    private final String TYPE_PARKING_BIG_SHOCK = "3";
    private final String TYPE_PARKING_SHOCK = "4";

    /**
     * Key for the numeric code in the request body, and also the header-property key under which
     * sendPushSetting stores the VALUE_ name that the reply is matched by.
     */
    private final String KEY_TYPE = "type";
    /** The useYn a push.set request sent, kept with its header properties for its reply. */
    private final String KEY_USE_YN = "useYn";
    /**
     * Names stored under KEY_TYPE in a push.set request's header properties; the set-reply branch
     * of onListCompleted compares against these to pick which preference and item to update.
     */
    private final String VALUE_GEOFENCE = "geofence";
    private final String VALUE_EMERGENCY = "emergency";
    private final String VALUE_PARKING_SHOCK = "parkingShock";
    private final String VALUE_PARKING_BIG_SHOCK = "parkingBigShock";

    /**
     * Created on the thread that constructs the fragment and handed to every request made here.
     */
    private Handler handler = new Handler();
    /**
     * Flipped only by the AccountNotificationModifyWorker reply; the push.get reply uses a local
     * variable of the same name and leaves this field unchanged.
     */
    private boolean geofenceEnabled = false;
    private boolean busy = false;
    private int lastItemId = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onItemSelected(int itemId) {
        // The toggled value is used only by the firmware case; the server cases read the stored
        // preference instead.
        PrefListItem curItem = mListAdapter.getItemById(itemId);
        // toggle item
        boolean checked = !curItem.isChecked();


        switch (itemId) {
            case ITEM_FIRMWARE:
                // Firmware notification is a local setting: the item and its preference flip at
                // once, with no server call.
                curItem.setChecked(checked);
                mListAdapter.notifyDataSetChanged();
                RuntimeEnv.getInstance(mActivity).savePref("notification_firmware", checked);
                break;
            // The header item is disabled in setListItems, and a tap on it does nothing here.
            case ITEM_HEADER:
                break;
            case ITEM_GEOFENCE:
                // useYn is the inverse of the stored preference, so a preference of true sends "N"
                // and false sends "Y". The item is not changed here; it changes only when the
                // push.set reply succeeds.
                JSONObject jobj_geofence = new JSONObject();
                try {
                    jobj_geofence.put(KEY_TYPE, TYPE_GEOFENCE);
                    jobj_geofence.put("useYn", RuntimeEnv.getInstance(mActivity).getBooleanPref("notification_geofence") ? "N" : "Y");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The second argument becomes the header-property name by which the reply is
                // matched.
                sendPushSetting(jobj_geofence, VALUE_GEOFENCE);

                break;
            case ITEM_DRIVING_SHOCK:
                JSONObject jobj_emergency = new JSONObject();
                try {
                    jobj_emergency.put(KEY_TYPE, TYPE_EMERGENCY);
                    jobj_emergency.put("useYn", RuntimeEnv.getInstance(mActivity).getBooleanPref("notification_driving_shock") ? "N" : "Y");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendPushSetting(jobj_emergency, VALUE_EMERGENCY);

                break;
            // Parking big shock sends code 3 and is matched on reply by VALUE_PARKING_BIG_SHOCK;
            // both parking cases follow the geofence pattern.
            case ITEM_PARKING_BIG_SHOCK:
                JSONObject jobj_parking_bigshock = new JSONObject();
                try {
                    jobj_parking_bigshock.put(KEY_TYPE, TYPE_PARKING_BIG_SHOCK);
                    jobj_parking_bigshock.put("useYn", RuntimeEnv.getInstance(mActivity).getBooleanPref("notification_parking_big_shock") ? "N" : "Y");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendPushSetting(jobj_parking_bigshock, VALUE_PARKING_BIG_SHOCK);

                break;
            case ITEM_PARKING_SHOCK:
                JSONObject jobj_parking_shock = new JSONObject();
                try {
                    jobj_parking_shock.put(KEY_TYPE, TYPE_PARKING_SHOCK);
                    jobj_parking_shock.put("useYn", RuntimeEnv.getInstance(mActivity).getBooleanPref("notification_parking_shock") ? "N" : "Y");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendPushSetting(jobj_parking_shock, VALUE_PARKING_SHOCK);

                break;
        }

    }


    /**
     * 설정값 리스트를 불러완료됬을때
     *
     * @param worker
     * @param request
     */
    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onListCompleted(" + worker + ", " + request + ")");

        // Replies are told apart by worker class: push.get fills all four server toggles, push.set
        // updates one, and the account-notification reply flips geofence.
        if (worker instanceof PushAlramGetWorker) {
            PushAlramGetWorker pushAlramGetWorker = (PushAlramGetWorker) worker;
            ArrayList<PushAlramGetEntry> bodyInfo = pushAlramGetWorker.getBodyInfo();
            // An empty or missing body returns before resultCd is read, so no error toast is shown
            // in that case.
            if (null == bodyInfo || 0 == bodyInfo.size()) {
                return;
            }
            String resultCd = pushAlramGetWorker.getHeaderInfo().get(0).getValue("resultCd");

            if (TextUtils.equals(resultCd, "000")) {
                PushAlramGetEntry entry = bodyInfo.get(0);

                // Only an exact "Y" turns a toggle on; any other value turns it off.
                String geofenceNotiYn = entry.getValue("geofenceNotiYn");
                String emergencyNotiYn = entry.getValue("emergencyNotiYn");
                String parkingShock2NotiYn = entry.getValue("parkingShockNotiYn2");
                String parkingShockNotiYn = entry.getValue("parkingShockNotiYn");

                boolean geofenceEnabled = geofenceNotiYn.equals("Y") ? true : false;
                boolean emergencyNotiEnabled = emergencyNotiYn.equals("Y") ? true : false;
                boolean parkingShock2NotiEnabled = parkingShock2NotiYn.equals("Y") ? true : false;
                boolean parkingShockNotiEnabled = parkingShockNotiYn.equals("Y") ? true : false;

                RuntimeEnv.getInstance(mActivity).savePref("notification_geofence", geofenceEnabled);
                RuntimeEnv.getInstance(mActivity).savePref("notification_driving_shock", emergencyNotiEnabled);
                // parkingShockNotiYn sets the parking big shock preference and item, while
                // parkingShockNotiYn2 sets the parking shock ones.
                RuntimeEnv.getInstance(mActivity).savePref("notification_parking_big_shock", parkingShockNotiEnabled);
                RuntimeEnv.getInstance(mActivity).savePref("notification_parking_shock", parkingShock2NotiEnabled);

                PrefListItem prefGeofence = mListAdapter.getItemById(ITEM_GEOFENCE);
                PrefListItem prefEmergencyNoti = mListAdapter.getItemById(ITEM_DRIVING_SHOCK);
                PrefListItem prefParkingShock = mListAdapter.getItemById(ITEM_PARKING_SHOCK);
                PrefListItem prefParkingBigShock = mListAdapter.getItemById(ITEM_PARKING_BIG_SHOCK);

                prefGeofence.setChecked(geofenceEnabled);
                prefEmergencyNoti.setChecked(emergencyNotiEnabled);
                prefParkingShock.setChecked(parkingShock2NotiEnabled);
                prefParkingBigShock.setChecked(parkingShockNotiEnabled);

                // One refresh after all four items have changed.
                mListAdapter.notifyDataSetChanged();
            } else {
                // Any other result code is appended to the generic network error text; for a code
                // of 101 the toast ends in " [101]".
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCd + "]");
            }

        } else if (worker instanceof PushAlramSetWorker) {

            PushAlramSetWorker pushAlramSetWorker = (PushAlramSetWorker) worker;
            String resultCd = pushAlramSetWorker.getHeaderInfo().get(0).getValue("resultCd");

            if (TextUtils.equals(resultCd, "000")) {
                // These are the properties sendPushSetting attached; if there are none, the reply
                // is dropped without touching preferences.
                HashMap<String, String> headerMap = request.getHeaderProperty();
                if (null == headerMap) {
                    return;
                }
                String type = headerMap.get(KEY_TYPE);
                // curValue is the pref as it was when this request was sent (the opposite of its
                // useYn), so two taps answered in turn leave the pref as the server holds it.
                boolean curValue = !TextUtils.equals(headerMap.get(KEY_USE_YN), "Y");

                // The new state is !curValue, which is true exactly when the sent useYn was "Y".
                // Example: the preference is false, the tap sends "Y", curValue is false, so the
                // preference and item become true.
                if (TextUtils.equals(type, VALUE_GEOFENCE)) {
                    PrefListItem prefGeofence = mListAdapter.getItemById(ITEM_GEOFENCE);
                    RuntimeEnv.getInstance(mActivity).savePref("notification_geofence", !curValue);
                    prefGeofence.setChecked(!curValue);
                } else if (TextUtils.equals(type, VALUE_EMERGENCY)) {
                    PrefListItem prefEmergencyNoti = mListAdapter.getItemById(ITEM_DRIVING_SHOCK);
                    RuntimeEnv.getInstance(mActivity).savePref("notification_driving_shock", !curValue);
                    prefEmergencyNoti.setChecked(!curValue);
                } else if (TextUtils.equals(type, VALUE_PARKING_SHOCK)) {
                    PrefListItem prefParkingShock = mListAdapter.getItemById(ITEM_PARKING_SHOCK);
                    RuntimeEnv.getInstance(mActivity).savePref("notification_parking_shock", !curValue);
                    prefParkingShock.setChecked(!curValue);
                } else if (TextUtils.equals(type, VALUE_PARKING_BIG_SHOCK)) {
                    PrefListItem prefParkingBigShock = mListAdapter.getItemById(ITEM_PARKING_BIG_SHOCK);
                    RuntimeEnv.getInstance(mActivity).savePref("notification_parking_big_shock", !curValue);
                    prefParkingBigShock.setChecked(!curValue);
                }

                // Runs even when the type matches none of the four names, in which case nothing
                // has changed.
                mListAdapter.notifyDataSetChanged();
            } else {
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCd + "]");
            }

        } else if (worker instanceof AccountNotificationModifyWorker) {
            AccountNotificationModifyWorker modifyWorker = (AccountNotificationModifyWorker) worker;
            String res = modifyWorker.getHeaderInfo().get(0).getValue("resultCd");
            if (TextUtils.equals(res, "000")) {
                // Toggles the field rather than reading the reply or the preference, so the result
                // depends on the field matching the stored geofence preference; starting from the
                // field's initial false, a success turns geofence on.
                geofenceEnabled = !geofenceEnabled;
                RuntimeEnv.getInstance(mActivity).savePref("notification_geofence", geofenceEnabled);
                PrefListItem item = mListAdapter.getItemById(ITEM_GEOFENCE);
                item.setChecked(geofenceEnabled);
                mListAdapter.notifyDataSetChanged();
            } else {
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + res + "]");
            }
        }

    }

    /**
     * 설정값 리스트를 불러실패했을때
     *
     * @param worker
     * @param request
     */
    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // Only logged: the toggles keep their current state and no message is shown.
        Logger.d(TAG, "onListFailed(" + worker + ", " + request + ")");
    }

    /**
     * 네트워크 연결 안됬을때
     *
     * @param worker
     * @param request
     */
    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onNetworkBlock(" + worker + ", " + request + ")");
        // Shows the generic error text with no result code.
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    /**
     * 네트워크 연결 에러일때
     *
     * @param worker
     * @param request
     */
    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onNetworkFailed(" + worker + ", " + request + ")");
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    /**
     * 파싱 에러일때
     *
     * @param worker
     * @param request
     */
    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onParsingException(" + worker + ", " + request + ")");
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }


    @Override
    public void onResume() {

        // The settings fetch starts on every resume, so returning to this screen refreshes the
        // toggles. Until the reply arrives they show the preference values set in setListItems.
        requestPushSettings();

        super.onResume();
        mTitlebar.setTitle(R.string.menu_push_alram_setting);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);

    }

    /**
     * 세션이 틀렸을때.
     *
     * @param worker
     * @param request
     */
    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        // Only logged; no message is shown and the toggles are left as they are.
        Logger.d(TAG, "onSessionExpired(" + worker + ", " + request + ")");
    }

    /**
     * 처음 푸쉬알람 설정 리스트를 세팅
     */
    @Override
    protected void setListItems() {
        // Items are added in display order: firmware, header, geofence, driving shock, parking
        // shock, then parking big shock. Each starts from its stored preference, so the list shows
        // the last known state before the server replies.
        Resources res = getActivity().getResources();
        RuntimeEnv env = RuntimeEnv.getInstance(mActivity);
        PrefListItem pref;
        pref = PrefListItem.newLowerTextToggle(ITEM_FIRMWARE, res.getString(R.string.common_firmware_update_noti), res.getString(R.string.msg_firmware_update_noti));
        pref.setChecked(env.getBooleanPref("notification_firmware"));
        mListAdapter.add(pref);

        pref = PrefListItem.newPushHeaderItem(ITEM_HEADER, getResources().getString(R.string.push_alram_setting_header_item));
        pref.setEnabled(false);
        mListAdapter.add(pref);

        pref = PrefListItem.newLowerTextToggle(ITEM_GEOFENCE, res.getString(R.string.common_geofence_noti), res.getString(R.string.msg_geofence_noti));
        pref.setChecked(env.getBooleanPref("notification_geofence"));
        mListAdapter.add(pref);

        pref = PrefListItem.newLowerTextToggle(ITEM_DRIVING_SHOCK, res.getString(R.string.common_driving_shock_noti), res.getString(R.string.msg_driving_shock));
        pref.setChecked(env.getBooleanPref("notification_driving_shock"));
        mListAdapter.add(pref);

        pref = PrefListItem.newLowerTextToggle(ITEM_PARKING_SHOCK, res.getString(R.string.common_parking_shock_noti), res.getString(R.string.msg_parking_shock));
        pref.setChecked(env.getBooleanPref("notification_parking_shock"));
        mListAdapter.add(pref);

        pref = PrefListItem.newLowerTextToggle(ITEM_PARKING_BIG_SHOCK, res.getString(R.string.common_parking_big_shock_noti), res.getString(R.string.msg_parking_big_shock));
        pref.setChecked(env.getBooleanPref("notification_parking_big_shock"));
        mListAdapter.add(pref);

    }


    /**
     * 푸쉬 설정값을 리퀘스트
     */
    private void requestPushSettings() {
        // The URL comes from a format resource filled with the server URL; push.get sends no body
        // and no header properties.
        String url = String.format(getResources().getString(R.string.request_setting_push_get), RequestHelper.getServerUrl());
        RequestHelper.requestSgw("push.get", url, null, this, null, handler);
    }

    /**
     * Wraps one setting in a single-element pushSettings array, e.g.
     * {"pushSettings":[{"type":"1","useYn":"Y"}]}, passes the text through
     * JsonUtil.replaceJsonchar and sends it as push.set. The type argument is the VALUE_ name, not
     * the numeric code in the body.
     */
    private void sendPushSetting(JSONObject data, String type) {
        String url = String.format(getResources().getString(R.string.request_setting_push_set), RequestHelper.getServerUrl());

        try {
            JSONArray jArr = new JSONArray();
            JSONObject jobj = new JSONObject();
            jArr.put(data);
            jobj.put("pushSettings", jArr);

            String reqBody = JsonUtil.replaceJsonchar(jobj.toString());

            // The push.set reply branch of onListCompleted reads these properties; useYn is copied
            // from the body so the reply knows which value was sent.
            HashMap<String, String> headerPair = new HashMap<>();
            headerPair.put(KEY_TYPE, type);
            headerPair.put(KEY_USE_YN, data.optString("useYn"));
            RequestHelper.requestSgw("push.set", url, reqBody, this, headerPair, handler);

        } catch (JSONException e) {
            // On a JSON error only the stack trace is printed and no request is sent.
            e.printStackTrace();
        }
    }

}
