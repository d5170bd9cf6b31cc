/*
 * Shows a car's last reported position on Google Maps, using drive logs fetched for the uuid in
 * the arguments, and fills in the address, time and speed. The first request (car_location) jumps
 * the camera to the car, then fetches the phone's position if location is on. While the screen is
 * resumed, handler message 1 re-requests logs every 10 s as car_location_update, and those replies
 * pan the camera only while following is allowed. Each request carries its type in a header, so
 * the reply handler knows how to move the camera. A missing position falls back to a fixed
 * coordinate and shows a one-time dialog that leads back.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.DriveLogEntry;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.DriveLogWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.LocationUtility;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarLocationFrag extends MachLinkFragment
        implements View.OnClickListener, IContentListListener {
    private static final String TAG = "CarLocationFrag";

    private static final int MODE_NONE = 0;
    private static final int MODE_CAR = 1;
    private static final int MODE_MY = 2;

    /**
     * Header key that carries the request type to onListCompleted through
     * request.getHeaderProperty().
     */
    private static final String TYPE_KEY = "type";
    /**
     * These three type strings decide how moveCameraTo moves the camera.
     */
    private static final String myLocationType = "my_location";
    private static final String carLocationType = "car_location";
    private static final String carLocationUpdateType = "car_location_update";
    /**
     * Latest drive-log reply. Only entry 0 is ever read.
     */
    private ArrayList<DriveLogEntry> driveLogs = null;
    private GoogleMap googleMap;
    private TextView addressText, addressTimeText, speedText;
    private LinearLayout myLocationButton;
    /**
     * Phone position. It stays null until the first location fix arrives.
     */
    private LatLng currentLatLng;
    private String carUuid = "";

    /**
     * False during the 5 s pause after a map gesture or the my-location button. While it is false,
     * polling replies redraw the markers but do not move the camera.
     */
    private boolean cameraMoveAllowed = true;

    /**
     * Message codes: 0 is the location-fix timeout and stops updates. 1 polls the drive log and
     * reschedules itself 10 s later, so the loop runs until removeMessages(1) is called. 2 ends
     * the follow pause.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                LocationUtility.requestRemoveUpdate();
            } else if (msg.what == 1) {
                requestDriveLog(carLocationUpdateType);
                // A fresh Message is built each time, because a Message that has already been sent
                // cannot be queued again.
                android.os.Message message = new android.os.Message();
                message.what = 1;
                messageHandler.sendMessageDelayed(message, 10000);
            } else if (msg.what == 2) {
                cameraMoveAllowed = true;
            }
        }
    };

    private void suspendCameraFollow() {
        // Removing a pending code 2 restarts the 5 s window, so repeated gestures extend the
        // pause. Example: gestures at 0 s and 3 s resume following at 8 s.
        messageHandler.removeMessages(2);

        cameraMoveAllowed = false;
        android.os.Message msg = new android.os.Message();
        msg.what = 2;
        messageHandler.sendMessageDelayed(msg, 5000);
    }

    /**
     * Reverse-geocodes one result and shows its first address line. In a Korean locale the country
     * name is stripped first. The time text comes from log entry 0 and is set only when an address
     * was found.
     */
    private void updateAddress(final LatLng deviceLatLng) {
        final double latitude = deviceLatLng.latitude;
        final double longitude = deviceLatLng.longitude;

        final Geocoder geocoder = new Geocoder(DashcamApplication.getContext());

        /* TODO : 이 부분은 무조건 UI Thread 에서 장시간 실행이 되므로 AsyncTask 로 변환되어야 할 필요가 있음 */
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                String address = addresses.get(0).getAddressLine(0).toString();

                if (!TextUtils.isEmpty(address)) {
                    String locale = Locale.getDefault().toString();
                    // Matches both the language-and-country form and the bare language form of the
                    // locale.
                    if (TextUtils.equals(locale, Locale.KOREA.toString())
                            || TextUtils.equals(locale, Locale.KOREAN.toString())) {
                        if (address.contains(getString(R.string.republic_of_korea))) {
                            address = address
                                    .replace(getString(R.string.republic_of_korea), "").trim();
                        }
                    }

                    addressText.setText(address);

                    if (driveLogs != null && driveLogs.size() > 0 ) {
                        // dateTime is parsed with "yyyyMMddHHmmss" and shown as "yyyy.MM.dd a
                        // hh:mm". An empty conversion keeps the old time text.
                        String convertedDateStr = Util.convertToString(
                                Util.convertToDate(driveLogs.get(0).getValue("dateTime"), "yyyyMMddHHmmss"),
                                "yyyy.MM.dd a hh:mm");
                        if (!TextUtils.isEmpty(convertedDateStr)) {
                            addressTimeText.setText(convertedDateStr);
                        }
                    }
                }
            }
        }catch(IOException e){
            // A failed lookup leaves the address and time text unchanged.
            Log.d("aram", "address fail");
            e.printStackTrace();
        }
    }


    /**
     * Clears and redraws every marker: the phone's position if known, then the car arrow from the
     * first log entry. my_location animates to the phone and pauses following. car_location jumps
     * to the car at zoom 15. car_location_update pans only while following is allowed. Until the
     * map is ready nothing is drawn.
     */
    private void moveCameraTo(final String type) {
        if (googleMap == null) {
            return;
        }
        // Clearing removes all markers, so every call redraws from nothing.
        googleMap.clear();

        if (this.currentLatLng != null) {
            googleMap.addMarker(new MarkerOptions()
                    .position(this.currentLatLng)
                    .icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.map_spot_now)));
        }

        LatLng latLng;
        if (driveLogs != null && driveLogs.size() > 0 ) {
            String str_lat = driveLogs.get(0).getValue("lat");
            // The text "null" counts as missing, like an empty value. Each axis falls back on its
            // own, so lat "" with lng "127.5" uses the fallback latitude with the real longitude.
            if (TextUtils.isEmpty(str_lat) || TextUtils.equals(str_lat, "null")) {
                str_lat = "37.402171";
            }

            String str_lng = driveLogs.get(0).getValue("lng");
            if (TextUtils.isEmpty(str_lng) || TextUtils.equals(str_lng, "null")) {
                str_lng = "127.1083063";
            }

            double lat = Double.parseDouble(str_lat);
            double lng = Double.parseDouble(str_lng);
            latLng = new LatLng(lat,  lng);

            String str_azimuth = driveLogs.get(0).getValue("azimuth");
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);

            // Rotates the arrow by the azimuth value. With no azimuth the marker keeps its default
            // rotation.
            if (!TextUtils.isEmpty(str_azimuth) && !TextUtils.equals(str_azimuth, "null")) {
                markerOptions.rotation(Float.parseFloat(str_azimuth));
            }

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_spot_arrow));
            googleMap.addMarker(markerOptions);
        } else {
            String str_lat = "37.402171";
            String str_lng = "127.1083063";
            double lat = Double.parseDouble(str_lat);
            double lng = Double.parseDouble(str_lng);
            latLng = new LatLng(lat,  lng);
        }

        // my_location does nothing to the camera while the phone position is unknown.
        if (TextUtils.equals(type, myLocationType)
                && this.currentLatLng != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(this.currentLatLng), 500, null);
            suspendCameraFollow();
        } else if (TextUtils.equals(type, carLocationType)) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } else if (TextUtils.equals(type, carLocationUpdateType)) {
            if (cameraMoveAllowed)
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Starts one location request and arms a 10 s timeout. When Play services report code 2,
     * nothing is requested.
     */
    private void requestCurrentLocation(final String type) {
        // 2: Play services not available
        if (LocationUtility.checkPlayServices() != 2) {
            // 만일 10초안에 응답이 없으면 강제로 Listener 를 벗어남
            android.os.Message msg = new android.os.Message();
            // If no fix arrives within 10 s, code 0 removes the location listener. The first
            // non-null fix cancels this timeout and removes the listener itself.
            msg.what = 0;
            messageHandler.sendMessageDelayed(msg, 10000);

            LocationUtility.requestUpdateLocation(new LocationUtility.IRequestLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("aram", "onLocationChanged("+ location.toString() +")");
                    if (location != null) {
                        // 요청 완료되었으니 Listener 를 벗어남
                        messageHandler.removeMessages(0);
                        LocationUtility.requestRemoveUpdate();

                        // The fix stores the phone's position and redraws for the type that
                        // started the request.
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        moveCameraTo(type);
                    }
                }
            });
        }
    }

    private void requestDriveLog(final String type) {
        // Posts drivelog.list with a uuids array holding only carUuid and an empty limit. The type
        // goes into the header map so the reply can be routed.
        String url = String.format(getResources().getString(R.string.request_drivelog_list), RequestHelper.getServerUrl());
        JSONObject jsonBody = new JSONObject();
        try {
            JSONArray jArr = new JSONArray();

            jArr.put(carUuid);

            jsonBody.put("uuids", jArr);
            jsonBody.put("limit", "");

            String postParam = jsonBody.toString();
            postParam = JsonUtil.replaceJsonchar(postParam);
            HashMap<String, String> headerProperty = new HashMap<String, String>();
            headerProperty.put(TYPE_KEY, type);
            RequestHelper.requestSgw("drivelog.list", url, postParam, this, headerProperty, messageHandler);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires arguments. A missing or empty uuid skips the first request and its progress
        // overlay.
        carUuid = getArguments().getString("uuid");
        if (!TextUtils.isEmpty(carUuid)) {
            showFullProgress();
            requestDriveLog(carLocationType);
        }
    }

    @Override
    public void onClick(View view) {
        // With location on, fetches the phone position. Otherwise it offers the location settings.
        if (view == myLocationButton) {
            if (LocationUtility.isPlacementInfoOn()) {
                requestCurrentLocation(myLocationType);
            } else {
                showGPSSettingDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frag_car_location, container, false);

        // The map lives in the activity's platform FragmentManager, not a child manager, so
        // onDestroyView removes it there.
        final MapFragment mapFragment = ((MapFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.frag_car_location_map));

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Set asynchronously. Until this runs, moveCameraTo returns early and
                // onListCompleted skips its map branch.
                googleMap = map;
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        // Only user gestures pause following. Camera moves made by this class do
                        // not.
                        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                            suspendCameraFollow();
                            return;
                        }
                    }
                });
            }
        });

        myLocationButton = (LinearLayout)(rootView.findViewById(R.id.frag_car_location_my_location_button));
        myLocationButton.setOnClickListener(this);

        addressText = (TextView)(rootView.findViewById(R.id.frag_car_location_address));
        addressTimeText = (TextView)(rootView.findViewById(R.id.frag_car_location_address_time));
        speedText = (TextView)(rootView.findViewById(R.id.frag_car_location_per_hour));

        mActivity.applyTypefaceRecursive((ViewGroup)rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both location updates and the polling loop when the fragment is destroyed.
        LocationUtility.requestRemoveUpdate();
        messageHandler.removeMessages(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MapFragment f = (MapFragment)mActivity.getFragmentManager().findFragmentById(R.id.frag_car_location_map);
        if (f != null) {
            mActivity.getFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        // A reply that arrives after the user left this screen has no screen to fill.
        if (!isAdded()) {
            return;
        }
        if (worker instanceof DriveLogWorker) {
            driveLogs = ((DriveLogWorker) worker).getBodyInfo();
            // The first header entry holds resultCd. "000" means success; any other code shows a
            // toast with that code.
            HeaderEntry headEntry = worker.getHeaderInfo().get(0);
            String resultCd = headEntry.getValue("resultCd");

            if (TextUtils.equals(resultCd, "000")) {
                if (driveLogs != null && driveLogs.size() > 0 ) {
                    // With logs present but no map yet, driveLogs is stored and nothing is shown,
                    // and the progress is still hidden below.
                    if (googleMap != null) {
                        HashMap<String, String> hash = request.getHeaderProperty();
                        if (hash != null) {
                            String type = hash.get("type");
                            // Redraws for the type that started this request.
                            moveCameraTo(hash.get("type"));

                            boolean isLatValid = true;
                            boolean isLngValid = true;
                            String str_lat = driveLogs.get(0).getValue("lat");
                            if(TextUtils.isEmpty(str_lat) || TextUtils.equals(str_lat, "null")){
                                isLatValid = false;
                                str_lat = "37.402171";
                            }
                            String str_lng = driveLogs.get(0).getValue("lng");
                            if(TextUtils.isEmpty(str_lng) || TextUtils.equals(str_lng, "null")){
                                isLngValid = false;
                                str_lng = "127.1083063";
                            }
                            double lat = Double.parseDouble(str_lat);
                            double lng = Double.parseDouble(str_lng);

                            // Shows the dialog when both axes are 0.0 or both are missing; a
                            // single missing axis does not. It is posted 100 ms later.
                            if ((0.0 == lat && 0.0 == lng ) || (!isLatValid && !isLngValid)) {
                                messageHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNotGPSLocationDialog();
                                    }
                                },100);
                            }

                            updateAddress(new LatLng(lat,  lng));

                            // Compared case-insensitively against "gb" and "us" below.
                            String country = Util.getCountryCode();

                            // An empty speed or the literal text "null" counts as 0.
                            String str_speed = driveLogs.get(0).getValue("speed");
                            if (TextUtils.isEmpty(str_speed) || TextUtils.equals(str_speed, "null")) {
                                str_speed = "0";
                            }

                            // UK and US show mph: km/h × 0.621, rounded. Example: 100 km/h gives
                            // 62.1, shown as 62. The speed value may have decimals.
                            if (country.equalsIgnoreCase("gb") || country.equalsIgnoreCase("us")) {
                                long speedMileValue = 0;
                                double speedKiloValue = Double.parseDouble(str_speed);

                                speedMileValue = Math.round(speedKiloValue * 0.621);
                                speedText.setText(speedMileValue + " " + getString(R.string.mile_h));
                            } else {
                                // Other countries show the speed text exactly as received, with
                                // km/h.
                                speedText.setText(str_speed + " " + getString(R.string.km_h));
                            }

                            // Only the first request chains a phone fix. It passes car_location,
                            // so the fix redraws with the camera held on the car at zoom 15 and
                            // adds the phone marker.
                            if (TextUtils.equals(type, carLocationType)) {
                                if (LocationUtility.isPlacementInfoOn()) {
                                    requestCurrentLocation(type);
                                }
                            }
                        }
                    }
                } else {
                    // An empty list shows the dialog, draws without a car marker and
                    // reverse-geocodes the fallback coordinate. This branch runs even if the map
                    // is not ready.
                    showNotGPSLocationDialog();
                    moveCameraTo(carLocationType);

                    String str_lat = "37.402171";
                    String str_lng = "127.1083063";
                    double lat = Double.parseDouble(str_lat);
                    double lng = Double.parseDouble(str_lng);

                    updateAddress(new LatLng(lat,  lng));
                }
            } else {
                String toastMsg = getString(R.string.network_error_noti) + " [" + resultCd + "]";
                com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(), toastMsg);
            }
            // Progress is hidden only for drive-log replies.
            hideFullProgress();
        }
    }

    /**
     * Each failure callback below does the same: hide the progress and toast the generic network
     * error.
     */
    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onListFailed(" + worker + ", " + request + ")");
        hideFullProgress();
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(),
                DashcamApplication.getContext().getString(R.string.network_error_noti));
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onNetworkBlock(" + worker + ", " + request + ")");
        hideFullProgress();
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(),
                DashcamApplication.getContext().getString(R.string.network_error_noti));
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onNetworkFailed(" + worker + ", " + request + ")");
        hideFullProgress();
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(),
                DashcamApplication.getContext().getString(R.string.network_error_noti));
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onParsingException(" + worker + ", " + request + ")");
        hideFullProgress();
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(),
                DashcamApplication.getContext().getString(R.string.network_error_noti));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Polling runs only while resumed. onResume starts it again, and the first poll comes 10 s
        // later.
        messageHandler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();

        mTitlebar.setTitle(R.string.car_location_check);

        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN,
                TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);

        android.os.Message message = new android.os.Message();
        message.what = 1;
        // The first poll comes 10 s after resume; the car_location request from onActivityCreated
        // covers the start.
        messageHandler.sendMessageDelayed(message, 10000);
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onSessionExpired(" + worker + ", " + request + ")");
        hideFullProgress();
        com.jaltato.thinkwarecloud.common.Util.showToast(DashcamApplication.getContext(),
                DashcamApplication.getContext().getString(R.string.network_error_noti));
    }


    /**
     * GPS 사용을 유도하는 off 되어있을 시 dialog 노출
     */
    public void showGPSSettingDialog() {
        MessageDialog gpsDialog = new MessageDialog(mActivity);
        gpsDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        // Hiding BUTTON_2 leaves a single confirm button, which opens the system location
        // settings.
        gpsDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        gpsDialog.setTitle(R.string.information);
        gpsDialog.setMainText(getResources().getString(R.string.dialog_gps_body));

        gpsDialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
                if (which == DialogBase.ButtonIndex.BUTTON_1) {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    mActivity.startActivity(intent);
                }
                return true;
            }
        });

        gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        gpsDialog.show();
    }

    /**
     * Makes showNotGPSLocationDialog show at most once per fragment instance.
     */
    private boolean gpsDialogShown = false;

    public void showNotGPSLocationDialog() {
        if (gpsDialogShown == true) {
            return;
        }

        // Stops polling while the dialog is up. Only onResume starts it again.
        messageHandler.removeMessages(1);

        MessageDialog gpsLocationDialog = new MessageDialog(mActivity);
        gpsLocationDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        gpsLocationDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        gpsLocationDialog.setTitle(R.string.information);
        gpsLocationDialog.setMainText(getResources().getString(R.string.main_map_location_info_noti));

        gpsLocationDialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
                // The only visible button leaves this screen for the main cloud tab, and the
                // dialog cannot be cancelled.
                goBackToMainCloudTab();

                return true;
            }
        });
        gpsLocationDialog.setCancelable(false);
        gpsLocationDialog.show();

        gpsDialogShown = true;
    }
}
