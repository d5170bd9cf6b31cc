/*
 * Shows dashcam details: model, firmware and driving-guide versions, local id, free and total
 * storage, GPS state, modem RSRP and, when valid, a micom version. On resume it leaves the screen
 * if the camera is not connected. Otherwise it downloads the setting file, whose callback then
 * loads the device status, requests storage space and then GPS, and starts a polling loop that
 * refreshes RSRP every second. Each display method reads the connection's cached status instead of
 * the callback result, and requests the data again when the cache is empty. The GPS row opens a
 * GPS detail screen, and the fifth tap on the modem row opens a modem screen.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.Locale;

/**
 * Relies on the base class's onAmbaStateChanged hook, overridden below, to leave when the camera
 * disconnects.
 */
public class BlackboxInfoFrag extends MachLinkFragment {

    private static final String TAG = "BlackboxInfoFrag";

    private TextView modelNameText;
    private TextView firmwareVersionText;
    private TextView safeCameraVersionText;
    private TextView micomVersionText;
    private TextView memorySizeText;
    private TextView localIdText;
    private TextView gpsInfoText;
    private TextView rsrpInfoText;

    private RelativeLayout micomLayout;
    private RelativeLayout gpsInfoLayout;
    private RelativeLayout modemInfoLayout;

    /**
     * Filled lazily by getSetting; the object from the first call is kept for the life of this
     * fragment instance.
     */
    private AmbaSetting setting;
    private AmbaConnection ambaConnection;
    /**
     * Last statuses read from the connection's caches; each stays null until its cache has a
     * value.
     */
    private AmbaRemoteStatus.Space spaceStatus;
    private AmbaRemoteStatus.Device deviceStatus;

    /**
     * Counts taps on the modem row; onResume resets it to 0.
     */
    private int modemTapCount = 0;

    /**
     * Requests modem RSRP now and again every 1000 ms by posting to rsrpInfoText; the loop stops
     * once the fragment is no longer added, which is checked both on entry and when each post
     * runs.
     */
    private void scheduleRefresh() {

        if (!isAdded()) {
            Logger.w(TAG, "Frag is not added. quitting loop");
            return;
        }

        requestModemInfo();

        rsrpInfoText.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isAdded()) {
                    scheduleRefresh();
                }
            }
        }, 1000);
    }

    /**
     * A version of 0 or -2 counts as no version, so the micom row stays hidden; a value of 12 is
     * shown, while 0 is not.
     */
    private boolean isValidVersion(int version) {
        return version != 0 && -2 != version;
    }

    private void requestGpsStatus() {

        // The display is updated only while the fragment is still added; the result flag is unused
        // because showGpsStatus reads the cache.
        ambaConnection.updateGpsStatus(new AmbaResultListener() {

            @Override
            public void onResult(boolean result) {
                if (isAdded()) {
                    showGpsStatus();
                }
            }
        });
    }

    private void requestModemInfo() {
        // This callback does not check isAdded; showModemInfo writes whatever RSRP value is
        // cached.
        ambaConnection.updateModemInfoRSRPStatus(new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                showModemInfo();
            }
        });
    }

    /**
     * GPS is requested only after the space result arrives, so the two requests run one after the
     * other.
     */
    private void requestSpaceStatus() {
        ambaConnection.updateSpaceStatus(new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                if (isAdded()) {
                    showSpaceStatus();
                    requestGpsStatus();
                }
            }
        });
    }

    private void requestSettingFile() {
        ambaConnection.downloadSettingFile(new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                // Values come from getSetting rather than from the callback, and the result flag
                // is ignored.
                AmbaSetting setting = getSetting();

                String productName = setting.get_product_name();

                // BLACK_M1G is shown as M1
                if (TextUtils.equals("BLACK_M1G", productName)) {
                    productName = "M1";
                }
                modelNameText.setText(productName);

                firmwareVersionText.setText(setting.get_version());
                localIdText.setText(String.valueOf(setting.get_local_id()));

                // Local id 91 shows no safe camera version
                if (setting.get_local_id() == 91) {
                    safeCameraVersionText.setText("-");
                } else {
                    // Any other local id shows the driving-guide version through
                    // Util.getVersionString.
                    safeCameraVersionText.setText(Util.getVersionString(setting.get_driving_guide_version()));
                }

                showDeviceStatus();
            }
        });
    }

    /**
     * Turns the cached GPS connection into text: Connected and Connecting have their own strings,
     * and every other value shows the failed string.
     */
    private void showGpsStatus() {
        AmbaRemoteStatus.Gps status = ambaConnection.getCachedGpsStatus();
        String connValue;

        if (status == null) {
            // With no cache, "-" is shown and a new request is made; its callback calls this
            // method again, so this repeats while the cache stays empty and the fragment is added.
            requestGpsStatus();
            connValue = "-";
        } else {
            Logger.v(TAG, "getGpsConnString = " + status.connection);

            switch (status.connection) {
                case Connected: {
                    connValue = getResources().getString(R.string.gps_connected);
                    break;
                }
                case Connecting: {
                    connValue = getResources().getString(R.string.gps_connecting);
                    break;
                }
                default: {
                    connValue = getResources().getString(R.string.gps_failed);
                    break;
                }
            }
        }

        gpsInfoText.setText(connValue);
    }

    private void showDeviceStatus() {
        // The cached status is used when present; otherwise one update is requested, and the same
        // validity check runs in its callback.
        deviceStatus = ambaConnection.getCachedDeviceStatus();

        if (deviceStatus == null) {
            ambaConnection.updateDeviceStatus(new AmbaResultListener() {
                @Override
                public void onResult(boolean result) {
                    deviceStatus = ambaConnection.getCachedDeviceStatus();

                    // A failed update leaves nothing cached, and the micom row stays hidden.
                    if (deviceStatus != null && isValidVersion(deviceStatus.micomVersion)) {
                        micomLayout.setVisibility(View.VISIBLE);
                        micomVersionText.setText(String.valueOf(deviceStatus.micomVersion));
                    }
                }
            });
        } else {
            if (isValidVersion(deviceStatus.micomVersion)) {
                micomLayout.setVisibility(View.VISIBLE);
                micomVersionText.setText(String.valueOf(deviceStatus.micomVersion));
            }
        }
    }

    private void showModemInfo() {
        AmbaRemoteStatus.ModemInfoRSRP status = ambaConnection.getCachedModemInfoRSRPStatus();

        // With no cached RSRP, the previous text stays on screen.
        if (status == null) {
            Logger.w(TAG, "No Recent Modem Info RSRP");
            return;
        }

        rsrpInfoText.setText(status.RSRP);
    }

    private void showSpaceStatus() {
        spaceStatus = ambaConnection.getCachedSpaceStatus();

        // With no cached value, the previous memory text stays on screen.
        if (spaceStatus == null) {
            return;
        }

        // Sizes arrive in KB and are divided by 1024 twice to get GB; freeKb 15728640 and totalKb
        // 31457280 give "15.0GB/30.0GB", with the device locale's decimal separator.
        double freeKb = spaceStatus.freeKb;
        double freeGb = freeKb / 1024 / 1024;
        double totalKb = spaceStatus.totalKb;
        double totalGb = totalKb / 1024 / 1024;
        String result = String.format(Locale.getDefault(),"%.1fGB/%.1fGB", freeGb, totalGb);
        memorySizeText.setText(result);
    }

    /**
     * Loaded lazily from the connection singleton on first use, and reused after that.
     */
    protected AmbaSetting getSetting() {
        if (setting == null) {
            setting = AmbaConnection.getInstance().getSetting().getCopy();
        }
        return setting;
    }

    @Override
    public void onAmbaStateChanged() {
        // A disconnect while this screen is shown pops it off the back stack, the same check
        // onResume makes.
        super.onAmbaStateChanged();

        Enums.AmbaConnectionState ambaConnectionState = ambaConnection.getConnectionState();
        if (ambaConnectionState.equals(Enums.AmbaConnectionState.NotConnected)) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ambaConnection = AmbaConnection.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_blackbox_info, container, false);

        micomLayout = (RelativeLayout) rootView.findViewById(R.id.relative_micom);
        gpsInfoLayout = (RelativeLayout) rootView.findViewById(R.id.relative_gps_info);

        modelNameText = (TextView) rootView.findViewById(R.id.pref_model_name);
        firmwareVersionText = (TextView) rootView.findViewById(R.id.pref_firmware_ver);
        safeCameraVersionText = (TextView) rootView.findViewById(R.id.pref_safe_camera_ver);
        micomVersionText = (TextView) rootView.findViewById(R.id.pref_micom_ver);
        memorySizeText = (TextView) rootView.findViewById(R.id.pref_memory_size);
        localIdText = (TextView) rootView.findViewById(R.id.pref_local_id);
        gpsInfoText = (TextView) rootView.findViewById(R.id.pref_gps_info);
        rsrpInfoText = (TextView) rootView.findViewById(R.id.pref_rsrp_info);

        // Hidden until showDeviceStatus finds a valid micom version.
        micomLayout.setVisibility(View.GONE);

        gpsInfoLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GpsInfoFrag fragment = new GpsInfoFrag();
                mActivity.stackFragment(fragment);
            }
        });

        mActivity.applyTypefaceRecursive((ViewGroup) rootView);

        modemInfoLayout = (RelativeLayout) rootView.findViewById(R.id.relative_modem_info);
        modemInfoLayout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Modem info opens on the fifth tap
                modemTapCount++;
                // Only the fifth tap opens the modem screen; later taps do nothing until onResume
                // resets the count.
                if (modemTapCount == 5) {
                    ModemInfoFrag fragment = new ModemInfoFrag();
                    mActivity.stackFragment(fragment);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mTitlebar.setTitle(R.string.menu_blackbox_info);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);

        mTitlebar.setListener(mCommonTitleListener);

        // If the camera is gone, resume pops this screen; otherwise it starts the setting, space
        // (then GPS) and modem requests.
        Enums.AmbaConnectionState ambaConnectionState = ambaConnection.getConnectionState();
        if (ambaConnectionState.equals(Enums.AmbaConnectionState.NotConnected)) {
            mActivity.getSupportFragmentManager().popBackStack();
        } else {
            requestSettingFile();
            requestSpaceStatus();
            scheduleRefresh();

            // The tap count starts again from 0 each time the screen resumes while connected.
            modemTapCount = 0;
        }
    }
}
