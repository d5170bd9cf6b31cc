/*
 * Shows the cloud live tab. When a login session exists and a mobile or Wi-Fi connection is up, it
 * fetches the drive log list of registered dashcams, moves the current device to the front and
 * appends one registration entry, then hands the list to a view pager adapter with a circle
 * indicator. Taps on pager pages are routed by view id: they open a settings or location fragment,
 * refresh one device, start login, open device registration, or start live view. Live view is a
 * chain of two requests: a stream check for the device, then, when the check answers "Y", a stream
 * request whose URL launches the media player. Every server call goes through
 * RequestHelper.requestSgw with this fragment as the listener, and onListCompleted tells the
 * replies apart by worker type and by the header properties set when each request was made.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.activity.NotificationActivity;
import com.jaltato.thinkwarecloud.activity.SelectRegistrationBlackboxActivity;
import com.jaltato.thinkwarecloud.activity.WebLogin;
import com.jaltato.thinkwarecloud.adapter.LiveFragViewPagerAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase.ButtonIndex;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase.DialogListener;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag.ButtonType;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag.TitlebarListener;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.BlackboxStreamCheckEntry;
import com.jaltato.thinkwarecloud.network.entry.BlackboxStreamEntry;
import com.jaltato.thinkwarecloud.network.entry.DriveLogEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxStreamCheckWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxStreamWorker;
import com.jaltato.thinkwarecloud.network.worker.DriveLogWorker;
import com.jaltato.thinkwarecloud.player.mediaplayer.DashcamMediaPlayer;
import com.jaltato.thinkwarecloud.util.CircleIndicator;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;
import com.jaltato.thinkwarecloud.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is both the click listener for the live pages and the listener for every server
 * reply it asks for; mActivity and mTitlebar are inherited from MachLinkFragment.
 */
public class MainMenuLiveFrag extends MachLinkFragment implements View.OnClickListener, IContentListListener {
    /**
     * Keys of the extras put on the DashcamMediaPlayer intent when a stream reply carries a
     * non-empty stream URL.
     */
    public static final String REMOTE_LIVE_URL = "remote_live_url";
    public static final String CHANNEL_NUM = "channelNum";
    public static final String REMOTE_LIVE_UUID = "remote_live_uuid";

    private static final String TAG = "MainMenuLiveFrag";
    /**
     * Reacts only to the ALARM button; every other button type is ignored. Without a session id it
     * marks the live menu as the main menu and then starts web login; with a session it opens
     * notifications for a result under REQUEST_CODE_NOTIFICATION.
     */
    private TitlebarListener titlebarListener = new TitlebarListener() {
        @Override
        public void onButton(TitleBarFrag.ButtonIndex btnId, ButtonType type) {
            if(type == ButtonType.ALARM) {
                // 로그인 세션이 없으면 로그인부터 진행한다.
                if(TextUtils.isEmpty(RuntimeEnv.getInstance(DashcamApplication.getContext()).getSessionId())) {
                    mActivity.setMainMenu(mActivity.getMainMenuLive());
                    WebLogin.getInstance().login(mActivity);
                } else {
                    Intent intent = new Intent(mActivity, NotificationActivity.class);
                    mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_NOTIFICATION);
                }
            }
        }
    };

    /**
     * The indicator is bound to the pager only after a full list reply with more than one entry.
     */
    private CircleIndicator viewPagerIndicator;
    private TextView titleView;

    /**
     * Button that the last live tap disabled. Calls to setButtonClickable with a null view act on
     * it, so a later reply or failure re-enables the same button.
     */
    private Button lastButton;
    private ViewPager mapViewPager;
    private LiveFragViewPagerAdapter viewPagerAdapter;
    /**
     * Header property that marks a drive log request as covering all devices (empty uuid) or one
     * device; onListCompleted reads it to choose between rebuilding the pager and replacing a
     * single entry.
     */
    private final String typeKey = "type";
    private final String typeAllValue = "type_all";
    private final String typeOneValue = "type_one";

    /**
     * Bodies of the latest stream and stream check replies; only their first entry is read.
     */
    private ArrayList<BlackboxStreamEntry> streamEntries;
    private ArrayList<BlackboxStreamCheckEntry> streamCheckEntries;

    /**
     * Passed to every requestSgw call made here.
     */
    private Handler handler = new Handler();
    /**
     * Stays null until the first full list reply that succeeds with entries. After that it holds
     * the server entries with the current device first and a registration entry at the end; the
     * page tags read in onClick are indexes into this list.
     */
    private ArrayList<DriveLogEntry> driveLogEntries = null;

    private RuntimeEnv runtimeEnv = null;
    private final String uuidKey = "uuid";
    private IContentListListener contentListListener;

    /**
     * 버튼 클릭을 너무 빨리 할 수 없도록 한다.
     */
    private long lastRequestTime;
    /**
     * Taps that come within 600 ms of the previous tap are dropped; see isRequestThrottled.
     */
    private final long requestIntervalMillis = 600L;

    /**
     * The only request code onActivityResult checks.
     */
    private static final int REQUEST_ACTIVITY = 45067;

    public MainMenuLiveFrag() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_main_menu_live, container, false);

        mapViewPager = (ViewPager) view.findViewById(R.id.frag_main_menu_live_map_viewpager);
        // The adapter is created empty and receives this fragment as its second argument; its data
        // set is supplied later by setDataSet in the full list reply.
        viewPagerAdapter = new LiveFragViewPagerAdapter(mActivity, this, getChildFragmentManager());
        titleView = view.findViewById(R.id.frag_main_menu_live_title);
        viewPagerIndicator = (CircleIndicator)view.findViewById(R.id.frag_main_menu_live_map_viewpager_indicator);
        mActivity.applyTypefaceRecursive(((ViewGroup) view));

        // Kept in a field because uiUpdate, moveCurrentDeviceToFront and the reply handler read
        // the same instance.
        runtimeEnv = RuntimeEnv.getInstance(mActivity);

        // With a session the adapter is attached only when the drive log reply arrives. With a
        // session but no connection nothing is attached and the pager stays empty. Without a
        // session the adapter is attached at once, with no data set given.
        if(!TextUtils.isEmpty(runtimeEnv.getSessionId())) {
            if(Util.isMobileConnected() || Util.isWifiConnected()) {
                requestDriveLogList("");
            }
        } else {
            mapViewPager.setAdapter(viewPagerAdapter);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the pager's page views and hides the title text; onResume makes the title visible
        // again.
        if(mapViewPager != null) {
            mapViewPager.removeAllViews();
        }
        if(titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar belongs to the activity, so its title, its three hidden buttons, the badge
        // and the listener are set again on every resume.
        mTitlebar.setTitle(R.string.label_cloud_tap_title);
        mTitlebar.setButtons(ButtonType.HIDDEN, ButtonType.HIDDEN, ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(true);
        mTitlebar.setListener(titlebarListener);
        if(titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeats the loading choice of onCreateView. It needs onCreateView to have run first, because
     * runtimeEnv and mapViewPager are only set there.
     */
    public void uiUpdate() {
        if(!TextUtils.isEmpty(runtimeEnv.getSessionId())) {
            if(Util.isMobileConnected() || Util.isWifiConnected()) {
                requestDriveLogList("");
            }
        } else {
            mapViewPager.setAdapter(viewPagerAdapter);
        }
    }

    /**
     * 서버로 부터 블랙박스 정보 요청한다.
     */
    private void requestDriveLogList(String uuid) {
        // The request_drivelog_list string resource is a format string that takes the server URL.
        final String strUrl = String.format(getResources().getString(R.string.request_drivelog_list),
                RequestHelper.getServerUrl());

        try {
            JSONObject object = new JSONObject();
            JSONArray uuidArray = new JSONArray();
            // An empty uuid sends an empty "uuids" array. For example, "" produces
            // {"uuids":[],"limit":""} with type_all, while a device uuid produces a one-element
            // array with type_one.
            if(!TextUtils.isEmpty(uuid))
                uuidArray.put(uuid);
            object.put("uuids", uuidArray);
            object.put("limit", "");
            String body = JsonUtil.replaceJsonchar(object.toString());

            HashMap<String, String> property = new HashMap<>();
            property.put(typeKey, TextUtils.isEmpty(uuid) ? typeAllValue : typeOneValue);
            // The "drivelog.list" reply comes back to onListCompleted as a DriveLogWorker,
            // together with this property map.
            RequestHelper.requestSgw("drivelog.list", strUrl, body, this, property, handler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * RuntimeEnv.getInstance().getUUID() 값 이랑 같은 디바이스를 제일 앞에 둔다.
     */
    private void moveCurrentDeviceToFront() {
        // Lists of size 0 or 1 are left as they are, and so is a list with no matching uuid. For
        // example, with [A, B, C] and current uuid B, index 1 is removed and reinserted at 0,
        // giving [B, A, C]. The loop breaks at the first match, so a uuid that appears twice is
        // moved only once.
        if(driveLogEntries != null && driveLogEntries.size() > 1) {
            String currentUuid = runtimeEnv.getUUID();
            for(int i = 0; i < driveLogEntries.size(); i++) {
                DriveLogEntry entry = driveLogEntries.get(i);
                String uuid = entry.getValue(uuidKey);
                if(TextUtils.equals(currentUuid, uuid)) {
                    if(i != 0) {
                        driveLogEntries.remove(i);
                        driveLogEntries.add(0, entry);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 서버에 해당 블랙박스의 실시간 스트리밍 가능 여부를 요청한다.
     */
    private void requestBlackboxStreamCheck(String uuid) {
        final String strUrl = String.format(getResources().getString(R.string.request_blackbox_stream_check),
                RequestHelper.getServerUrl());

        try {
            JSONObject object = new JSONObject();
            // The uuid goes into the body and also into the header property, so the reply can pass
            // it on to requestBlackboxStream.
            object.put(uuidKey, uuid);

            String body = JsonUtil.replaceJsonchar(object.toString());
            HashMap<String, String> property = new HashMap<>();
            property.put(uuidKey, uuid);
            RequestHelper.requestSgw("blackbox.stream.check", strUrl, body, this, property, handler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The quality argument is sent as "position" and the action as "status". channelNum is not
     * sent to the server; it travels only in the header property so the stream reply can put it on
     * the player intent.
     */
    private void requestBlackboxStream(String uuid, String quality, String action, String channelNum) {
        final String strUrl = String.format(getResources().getString(R.string.request_blackbox_stream),
                RequestHelper.getServerUrl());

        try {
            JSONObject object = new JSONObject();
            object.put("uuid", uuid);
            object.put("position", quality);
            object.put("status", action);
            object.put("reqTime", "");

            String body = JsonUtil.replaceJsonchar(object.toString());
            HashMap<String, String> property = new HashMap<>();
            property.put(uuidKey, uuid);
            property.put("channelNum", channelNum);
            RequestHelper.requestSgw("blackbox.stream", strUrl, body, this, property, handler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setButtonClickable(View v, boolean isClickable) {
        if(v != null) {
            // View.findViewById first checks the view itself, so when v has an id this yields v,
            // cast to Button, and remembers it as lastButton.
            Button button = (Button) v.findViewById(v.getId());
            lastButton = button;
        }

        // With a null view the last remembered button is used. If no live tap has happened yet,
        // nothing changes.
        if(lastButton != null) {
            lastButton.setClickable(isClickable);
        }
    }

    @Override
    public void onClick(View v) {
        // Each page view carries its position in driveLogEntries as a tag keyed by its own id. The
        // tag is parsed with Integer.parseInt and used as a list index.
        if(v.getId() == R.id.frag_main_menu_live_map_more_button) {
            Object tag = v.getTag(R.id.frag_main_menu_live_map_more_button);
            if(tag == null) {
                return;
            }

            int index = Integer.parseInt(tag.toString());
            MapSettingFrag mapSettingFrag = new MapSettingFrag();
            Bundle bundle = new Bundle();
            bundle.putString(uuidKey, driveLogEntries.get(index).getValue(uuidKey));
            // The nickname is stored as Base64. It is decoded with Base64.DEFAULT and turned into
            // a String with the platform default charset.
            byte[] byteArray = Base64.decode(driveLogEntries.get(index).getValue("nickname"), Base64.DEFAULT);
            bundle.putString("nickname", new String(byteArray));
            bundle.putString("model", driveLogEntries.get(index).getValue("model"));
            mapSettingFrag.setArguments(bundle);
            mActivity.stackFragment(mapSettingFrag);
        } else if(v.getId() == R.id.frag_main_menu_live_view) {
            Object tag = v.getTag(R.id.frag_main_menu_live_view);
            if(tag == null) {
                return;
            }

            int index = Integer.parseInt(tag.toString());
            CarLocationFrag carLocationFrag = new CarLocationFrag();
            Bundle bundle = new Bundle();
            bundle.putString(uuidKey, driveLogEntries.get(index).getValue(uuidKey));
            carLocationFrag.setArguments(bundle);
            mActivity.stackFragment(carLocationFrag);
        } else if(v.getId() == R.id.frag_main_menu_live_noti_view_button) {
            // Follows the same login path as the ALARM button when no session exists.
            mActivity.setMainMenu(mActivity.getMainMenuLive());
            WebLogin.getInstance().login(mActivity);
        } else if(v.getId() == R.id.frag_main_menu_live_location_view_button) {
            Object tag = v.getTag(R.id.frag_main_menu_live_location_view_button);
            if(tag != null) {
                int index = Integer.parseInt(tag.toString());

                // Refreshes a single device: the uuid makes this a type_one request, and its reply
                // replaces only that entry.
                showFullProgress();
                requestDriveLogList(driveLogEntries.get(index).getValue(uuidKey));
            }
        } else if(v.getId() == R.id.frag_main_menu_live_button) {
            Object tag = v.getTag(R.id.frag_main_menu_live_button);
            if(tag != null) {
                // The throttle is checked before the button is disabled, so a dropped tap leaves
                // the button state unchanged.
                if(isRequestThrottled()) {
                    return;
                }

                // The button stays disabled until a reply handler or a failure callback calls
                // setButtonClickable(null, true).
                setButtonClickable(v, false);

                showFullProgress();

                int index = Integer.parseInt(tag.toString());
                requestBlackboxStreamCheck(driveLogEntries.get(index).getValue(uuidKey));
            }
        } else if(v.getId() == R.id.frag_main_menu_live_regist_device_button) {
            Intent intent = new Intent(mActivity, SelectRegistrationBlackboxActivity.class);
            // Every entry is included, also the appended registration entry. When the list is null
            // or empty the extra is left off.
            String uuids[] = extractUuids(driveLogEntries);
            if(uuids != null && uuids.length > 0) {
                intent.putExtra("intent_call_entry_data", uuids);
            }
            mActivity.startActivity(intent);
        }
    }

    /**
     * 직전 요청 이후 요청 간격 이내에 다시 요청하면 true를 반환한다.
     */
    private boolean isRequestThrottled() {
        // uptimeMillis never goes backwards, even when the wall clock changes. lastRequestTime
        // starts at 0, so the first tap always gets through unless it comes within 600 ms of boot.
        final long currentMilliSeconds = SystemClock.uptimeMillis();

        final long interval = currentMilliSeconds - lastRequestTime;

        // The time is stored even when the tap is dropped. For example, taps at 0, 500 and 1000
        // ms: the 500 ms tap is dropped (interval 500), and so is the 1000 ms tap, because its
        // interval is counted from 500.
        lastRequestTime = currentMilliSeconds;

        return interval <= requestIntervalMillis;
    }

    /**
     * Returns null instead of an empty array when there are no entries.
     */
    private String[] extractUuids(ArrayList<DriveLogEntry> entries) {
        if(entries != null && entries.size() > 0) {
            int size = entries.size();
            String retUuid[] = new String[size];
            for (int i = 0; i < size; ++i) {
                DriveLogEntry entry = entries.get(i);
                retUuid[i] = entry.getValue(uuidKey);
            }

            return retUuid;
        }

        return null;
    }

    // region IContentListListener
    @Override
    public void onListCompleted(AbstractContentListWorker task, ContentListRequest request) {
        // A reply that arrives after a pushed event replaced this tab has no page to fill.
        if (!isAdded()) {
            return;
        }
        // The result code is read from the first header entry, which must exist. Every branch that
        // does not return early ends in hideFullProgress below.
        if(task instanceof DriveLogWorker) {
            DriveLogWorker worker = (DriveLogWorker) task;
            ArrayList<DriveLogEntry> listInfo = worker.getBodyInfo();
            String resultCode = worker.getHeaderInfo().get(0).getValue("resultCd");
            HashMap<String, String> headerProperty = request.getHeaderProperty();

            if(headerProperty != null) {
                // For a type_all reply, old pages, indicator dots and entries are cleared first,
                // so an error or empty reply leaves no stale devices. For example, a reply of [A,
                // B] with current device B becomes [B, A, registration], which gives three pages.
                if(TextUtils.equals(headerProperty.get(typeKey), typeAllValue)) {
                    if(driveLogEntries != null && driveLogEntries.size() > 0) {
                        viewPagerIndicator.removeAllViews();
                        mapViewPager.removeAllViews();
                        driveLogEntries.clear();
                    }

                    if(TextUtils.equals(resultCode, "000")) {
                        if(listInfo != null && listInfo.size() > 0) {
                            driveLogEntries = listInfo;

                            if(runtimeEnv != null && !TextUtils.isEmpty(runtimeEnv.getUUID())) {
                                moveCurrentDeviceToFront();
                            }

                            if(driveLogEntries.size() >= 1) {
                                DriveLogEntry entry = new DriveLogEntry();
                                entry.setValue("blackbox_regist", "true");
                                driveLogEntries.add(entry);
                            }
                            viewPagerAdapter.setDataSet(driveLogEntries);
                        }
                    } else {
                        // Any result code other than "000" is shown in the toast, and the adapter
                        // is still attached below.
                        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)+ " [" + resultCode + "]");
                    }
                    // The adapter is attached after every type_all reply, so the pager is shown
                    // even when the list came back empty or with an error.
                    mapViewPager.setAdapter(viewPagerAdapter);
                    // The indicator is bound only when there is more than one page; a single
                    // device plus the registration entry already counts as two.
                    if(driveLogEntries != null && driveLogEntries.size() > 1) {
                        viewPagerIndicator.setViewPager(mapViewPager,
                                getResources().getDimensionPixelSize(R.dimen.y18),
                                getResources().getDimensionPixelSize(R.dimen.y24));
                    }
                } else {
                    // For a type_one reply, the entry whose uuid matches the first returned entry
                    // is replaced at the same position.
                    if(TextUtils.equals(resultCode, "000")) {
                        // A registered dashcam with no drive log yet comes back as an empty list.
                        if (driveLogEntries != null && listInfo != null && listInfo.size() > 0) {
                            for (int i = 0; i < driveLogEntries.size(); i++) {
                                if (TextUtils.equals(listInfo.get(0).getValue(uuidKey), driveLogEntries.get(i).getValue(uuidKey))) {
                                    driveLogEntries.remove(i);
                                    driveLogEntries.add(i, listInfo.get(0));
                                    // Setting the adapter again rebuilds the pages with the new
                                    // entry. ViewPager goes back to item 0 when an adapter is set,
                                    // so the current position is saved and restored to keep the
                                    // user on the same page.
                                    int position = mapViewPager.getCurrentItem();
                                    mapViewPager.setAdapter(viewPagerAdapter);
                                    mapViewPager.setCurrentItem(position);
                                }
                            }
                        }
                    } else {
                        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)+ " [" + resultCode + "]");
                    }
                }
            }
        } else if(task instanceof BlackboxStreamWorker) { // 블랙박스 스트림 요청
            BlackboxStreamWorker worker = (BlackboxStreamWorker) task;
            String resultCode = worker.getHeaderInfo().get(0).getValue("resultCd");
            if(resultCode.equals("000")) {
                HashMap<String, String> headerProperty = request.getHeaderProperty();
                String uuid = "";
                String channelNum = "";
                if(headerProperty != null) {
                    uuid = headerProperty.get(uuidKey);
                    channelNum = headerProperty.get("channelNum");
                }

                // The body must hold at least one entry, because get(0) is read without a check.
                streamEntries = worker.getBodyInfo();
                String useLiveView = streamEntries.get(0).getValue("useLiveView");
                String limitLiveView = streamEntries.get(0).getValue("limitLiveView");
                // The usage limit applies only when both values parse to positive numbers and use
                // is greater than limit. For example, use 61 with limit 60 shows the popup, while
                // 60 with 60 goes on to the stream URL. Values that do not parse are logged and
                // ignored.
                if(!TextUtils.isEmpty(useLiveView) && !TextUtils.isEmpty(limitLiveView)) {
                    try {
                        int nUseLiveView = Integer.parseInt(useLiveView);
                        int nLimitLiveView = Integer.parseInt(limitLiveView);
                        if(nUseLiveView > 0 && nLimitLiveView > 0) {
                            if(nUseLiveView > nLimitLiveView) {
                                showStreamCheckFailedOverTime(nLimitLiveView);
                                // This return skips hideFullProgress below; the popup dismisses
                                // the progress dialog itself.
                                setButtonClickable(null, true);
                                return;
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                String streamUrl = streamEntries.get(0).getValue("streamUrl");
                if(!TextUtils.isEmpty(streamUrl)) {
                    Intent intent = new Intent(getActivity(), DashcamMediaPlayer.class);
                    intent.putExtra(REMOTE_LIVE_URL, streamUrl);
                    intent.putExtra(CHANNEL_NUM, channelNum);
                    if(!TextUtils.isEmpty(uuid)) {
                        intent.putExtra(REMOTE_LIVE_UUID, uuid);
                    }
                    // channelNum comes from the header property, so it is the one the stream check
                    // reply supplied.
                    startActivity(intent);
                } else {
                    com.jaltato.thinkwarecloud.common.Util.showToast(getActivity(), "BLACKBOX STREAM URL : empty");
                }
            } else {
                com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)+ " [" + resultCode + "]");
            }

            // Reached on every path except the over-limit return, which re-enables the button
            // itself.
            setButtonClickable(null, true);
        } else if(task instanceof BlackboxStreamCheckWorker) { // 블랙박스 스트리밍 가능 여부 확인
            // This branch is the first step of the live chain started by the live button or by
            // Retry in showStreamCheckFailed.
            BlackboxStreamCheckWorker worker = (BlackboxStreamCheckWorker) task;
            String resultCode = worker.getHeaderInfo().get(0).getValue("resultCd");
            if(resultCode.equals("000")) {
                HashMap<String, String> headerProperty = request.getHeaderProperty();
                String uuid = "";
                if(headerProperty != null) {
                    uuid = headerProperty.get(uuidKey);
                }

                streamCheckEntries = worker.getBodyInfo();
                String streamYN = streamCheckEntries.get(0).getValue("streamYN");
                // This channelNum is forwarded to requestBlackboxStream and travels from there
                // through the header property to the player intent.
                String channelNum = streamCheckEntries.get(0).getValue("channelNum");

                String useLiveView = streamCheckEntries.get(0).getValue("useLiveView");
                String limitLiveView = streamCheckEntries.get(0).getValue("limitLiveView");
                // The same use-versus-limit check as in the stream reply, applied here before any
                // stream is requested.
                if(!TextUtils.isEmpty(useLiveView) && !TextUtils.isEmpty(limitLiveView)) {
                    try {
                        int nUseLiveView = Integer.parseInt(useLiveView);
                        int nLimitLiveView = Integer.parseInt(limitLiveView);
                        if(nUseLiveView > 0 && nLimitLiveView > 0) {
                            if(nUseLiveView > nLimitLiveView) {
                                showStreamCheckFailedOverTime(nLimitLiveView);
                                setButtonClickable(null, true);
                                return;
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // On "Y" the button stays disabled until the stream reply arrives, while
                // hideFullProgress below still runs now. The stored exit time is cleared so
                // showStreamCheckFailedUnavailable won't show the ending-connection text for an
                // old time.
                if(TextUtils.equals(streamYN,"Y")) { // 스트리밍 가능: 스트림 요청
                    requestBlackboxStream(uuid, "F", "START", channelNum);
                    SharedPreferences pref = mActivity.getSharedPreferences("REMOTE_LIVEVIEW", 0);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("PREFS_KEY_REMOTE_LIVEVIEW_EXIT_TIME", "");
                    edit.commit();
                } else {
                    setButtonClickable(null, true);

                    // A missing or non-numeric streamStatusDetail leaves -1, which
                    // handleStreamCheckStatus sends to the retry popup. A value of 0 shows no
                    // popup and falls through to hideFullProgress. Other values return early, and
                    // each popup calls ProgressDialogUtility.dismissProgressDialog.
                    int streamStatusDetail = -1;
                    try {
                        streamStatusDetail = Integer.parseInt(streamCheckEntries.get(0).getValue("streamStatusDetail"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    if(streamStatusDetail != 0) {
                        handleStreamCheckStatus(streamStatusDetail, uuid);
                        return;
                    }
                }
            } else { // 오류 응답
                setButtonClickable(null, true);

                // Result code "402" gets the unavailable popup, and any other failing code gets a
                // toast containing that code.
                if(resultCode.equals("402")) {
                    showStreamCheckFailedUnavailable();
                } else {
                    com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)+ " [" + resultCode + "]");
                }
            }
        }

        // Runs for drive log replies and for every stream or stream check path that does not
        // return early.
        hideFullProgress();
    }

    /**
     * 1, 6 and 7 show the unavailable popup; 3, 4 and 5 show the upload popup with text chosen by
     * the code. Any other value, including 2 and the -1 fallback, shows the retry popup. 0 never
     * arrives here because the caller filters it out.
     */
    private void handleStreamCheckStatus(int statusDetail, String uuid) {
        switch (statusDetail) {
            case 1:
            case 6:
            case 7:
                showStreamCheckFailedUnavailable(); // 스트리밍을 시작할 수 없습니다.
                break;
            case 3:
            case 4:
            case 5:
                // 영상 업로드에 실패하면 실시간 시청 불가
                showStreamCheckFailedVideoUploading(statusDetail);
                break;
            default:
                showStreamCheckFailed(uuid);
                break;
        }
    }

    /**
     * 최근에 강제 종료 한 기기가 존재하는지 확인 한다.
     */
    private boolean isRecentExit(String strTime) {
        // strTime is read as epoch milliseconds, and the difference is turned into whole seconds.
        // For example, a time stored 20,000 ms ago gives 20, which is 30 or less, so the result is
        // true; 45,000 ms ago gives 45 and false. A stored time in the future gives a negative
        // number and also true. A value that does not parse returns false.
        long exitTime = 0L;
        try {
            exitTime = System.currentTimeMillis();
            exitTime = ((exitTime - Long.parseLong(strTime)) / 1000L);
            long retryTime = 30L;
            if (retryTime >= exitTime) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 월 실시간 이용 시간을 초과 했을 때의 팝업.
     */
    private void showStreamCheckFailedOverTime(final int nLimitLiveView) {
        Logger.v(TAG, "showStreamCheckFailedOverTime()");

        String strMainText = getResources().getString(R.string.str_exceeded_usage_time_for_month);
        // The limit value is put into the per-month string resource. Only the confirm button is
        // shown, and it just dismisses the dialog.
        String strSubText = getResources().getString(R.string.str_remote_streaming_mins_per_month, nLimitLiveView);

        MessageDialog dlg = new MessageDialog(mActivity);
        dlg.setTitle(R.string.information);
        dlg.setMainText(strMainText);
        dlg.setSubCenterText(strSubText);
        dlg.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dlg.getButton(ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dlg.setListener(new DialogListener() {

            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex index) {
                dialog.dismiss();
                return true;
            }
        });
        dlg.show();

        ProgressDialogUtility.dismissProgressDialog();
    }

    /**
     * 영상 업로드 실패로 실시간 스트림이 안될 때의 팝업.
     */
    private void showStreamCheckFailedVideoUploading(int statusDetail) {
        Logger.v(TAG, "showStreamCheckFailedVideoUploading()");

        // Only 3, 4 and 5 pick a text; handleStreamCheckStatus calls this method only with those
        // values, so the empty main text is never shown.
        String strMainText = "";
        switch (statusDetail) {
            case 3:
                strMainText = getResources().getString(R.string.str_stream_status_failed_video_upload_driving_big_shock);
                break;
            case 4:
                strMainText = getResources().getString(R.string.str_stream_status_failed_video_upload_parking_big_shock);
                break;
            case 5:
                strMainText = getResources().getString(R.string.str_stream_status_failed_video_upload_sos_video);
                break;
        }

        String strSubText = getResources().getString(R.string.str_stream_status_failed_video_upload_message);

        MessageDialog dlg = new MessageDialog(mActivity);
        dlg.setTitle(R.string.information);
        dlg.setMainText(strMainText);
        dlg.setSubCenterText(strSubText);
        dlg.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dlg.getButton(ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dlg.setListener(new DialogListener() {

            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex index) {
                dialog.dismiss();
                return true;
            }
        });
        dlg.show();

        ProgressDialogUtility.dismissProgressDialog();
    }

    /**
     * 이용할 수 없을 때의 팝업.
     */
    private void showStreamCheckFailedUnavailable() {
        Logger.v(TAG, "showStreamCheckFailedUnavailable()");

        String strMainText = getResources().getString(R.string.dialog_stream_check_fail_by_unavailable_title);
        String strSubText = getResources().getString(R.string.dialog_stream_check_fail_by_unavailable_contents);
        // This file only ever writes an empty value to this key, in the "Y" branch. A stored time
        // no more than 30 seconds old replaces the texts with the ending-connection message and no
        // sub text.
        SharedPreferences pref = mActivity.getSharedPreferences("REMOTE_LIVEVIEW", 0);
        String exitTime = pref.getString("PREFS_KEY_REMOTE_LIVEVIEW_EXIT_TIME", "");
        if (!TextUtils.isEmpty(exitTime) && isRecentExit(exitTime)) {
            strMainText = getResources().getString(R.string.str_ending_an_existing_connection);
            strSubText = "";
        }

        MessageDialog dlg = new MessageDialog(mActivity);
        dlg.setTitle(R.string.information);
        dlg.setMainText(strMainText);
        dlg.setSubCenterText(strSubText);
        dlg.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dlg.getButton(ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dlg.setListener(new DialogListener() {

            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex index) {
                dialog.dismiss();
                return true;
            }
        });
        dlg.show();

        ProgressDialogUtility.dismissProgressDialog();
    }

    /**
     * 실시간 체크가 정상적이지 않을 때의 팝업.
     */
    private void showStreamCheckFailed(final String uuid) {
        // Cancel dismisses the dialog. Retry sends the stream check again for the same uuid and
        // leaves the dialog open. Retry does not disable the button or show progress again; its
        // reply goes through onListCompleted like any other.
        Logger.v(TAG, "showStreamCheckFailed()");

        String strMainText = getResources().getString(R.string.dialog_stream_check_faild_title);
        String strSubText = getResources().getString(R.string.dialog_stream_check_faild_contents);
        MessageDialog dlg = new MessageDialog(mActivity);
        dlg.setTitle(R.string.information);
        dlg.setMainText(strMainText);
        dlg.setSubCenterText(strSubText);
        dlg.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dlg.setButtonText(ButtonIndex.BUTTON_2, R.string.retry);
        dlg.setListener(new DialogListener() {

            @Override
            public boolean onButtonClicked(Dialog dialog, ButtonIndex index) {
                if (index == ButtonIndex.BUTTON_2) {
                    requestBlackboxStreamCheck(uuid);
                    return true;
                }
                dialog.dismiss();
                return true;
            }
        });
        dlg.show();

        ProgressDialogUtility.dismissProgressDialog();
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // Each failure makes the live button clickable again and hides the progress indicator.
        Logger.d("CHECKS", "onNetworkFailed(" + worker + ", " + request + ")");
        // setButtonClickable with null acts only on lastButton, so a failed drive log request also
        // re-enables the last live button, if there is one.
        setButtonClickable(null, true);
        hideFullProgress();
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        // The same recovery as for a network failure, so parsing errors do not leave the button
        // disabled.
        Logger.d("CHECKS", "onParsingException(" + worker + ", " + request + ")");
        setButtonClickable(null, true);
        hideFullProgress();
    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // A reply the list worker marks as failed gets the same recovery.
        Logger.d("CHECKS", "onListFailed(" + worker + ", " + request + ")");
        setButtonClickable(null, true);
        hideFullProgress();
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        // No login is started here; only the button and progress state are restored.
        Logger.d("CHECKS", "onSessionExpired(" + worker + ", " + request + ")");
        setButtonClickable(null, true);
        hideFullProgress();
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        // A blocked network gets the same recovery as the other failures.
        Logger.d("CHECKS", "onNetworkBlock(" + worker + ", " + request + ")");
        setButtonClickable(null, true);
        hideFullProgress();
    }
    // endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored. For REQUEST_ACTIVITY it only logs and the
        // state of the AmbaConnection singleton.
        if(requestCode == REQUEST_ACTIVITY) {
            Log.d(TAG, "result ok");
            Log.d(TAG, AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.Connected ? "connected" : "not disconnected");
        }
    }
}
