/*
 * Shows the SSID that AmbaConnection has cached straight away, then asks the connection to refresh
 * its Wi-Fi info and shows the cache again when that finishes. Saving checks the password length
 * and the connection state, writes the password into the working settings copy and calls
 * applyConfigAndSystemReset. It then shows a reboot toast and pops this page.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.fragment.tiger.TigerConfigSubFragment;

/**
 * The dashcam's own Wi-Fi: shows its network name and sets a new password (8 to 64 characters).
 * The password goes into the working copy of the settings, which is saved and followed by a
 * restart of the dashcam, so the phone has to join again with the new password.
 */
public class WifiSettingFrag extends TigerConfigSubFragment {
    private TextView ssidText;
    private EditText passwordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTitlebar != null) {
            mTitlebar.setTitle(R.string.menu_wifi_setting);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_wifi_setting, container, false);
        ssidText = (TextView) view.findViewById(R.id.frag_wifi_ssid);
        passwordInput = (EditText) view.findViewById(R.id.frag_wifi_password);
        view.findViewById(R.id.frag_wifi_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        final AmbaConnection conn = AmbaConnection.getInstance();
        // The cache can be null before the first refresh, in which case showWifiInfo leaves the
        // SSID text as the layout has it.
        showWifiInfo(conn.getCachedWifiStatus());
        conn.updateWifiInfo(new AmbaResultListener() {
            @Override
            public void onResult(boolean success) {
                // Skipped once the page has left, when its text view is no longer on screen.
                if (isAdded()) {
                    showWifiInfo(conn.getCachedWifiStatus());
                }
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    private void showWifiInfo(AmbaRemoteStatus.WifiInfo info) {
        if (info != null) {
            ssidText.setText(info.ssid);
        }
    }

    private void save() {
        String password = passwordInput.getText().toString();
        // The length counts UTF-16 chars. "abcdefg" (7) is refused, "abcdefgh" (8) passes, and 65
        // characters are refused; empty input is refused too.
        if (password.length() < 8 || password.length() > 64) {
            Util.showToast(DashcamApplication.getContext(), getString(R.string.wifi_password_rule));
            return;
        }
        // Only the NotConnected state is refused; any other connection state goes on to save.
        if (AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.NotConnected) {
            Util.showToast(DashcamApplication.getContext(), getString(R.string.msg_wifi_disconnected));
            return;
        }
        // The password is written to the working copy before applyConfigAndSystemReset, so it is
        // part of what gets applied.
        getSetting().set_wifi_password(password);
        applyConfigAndSystemReset();
        Util.showToast(DashcamApplication.getContext(), getString(R.string.str_rebooting_the_dashcam_to_apply_change));
        // The page is popped right away, without waiting for the dashcam to confirm the change.
        mActivity.getSupportFragmentManager().popBackStack();
    }
}
