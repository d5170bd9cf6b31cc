/*
 * Lists the Wi-Fi networks in range and joins the one picked. onCreateView builds the views and
 * adapter. onResume then registers a receiver for scan and network-state broadcasts and starts a
 * scan, so the views exist before any broadcast arrives; onPause unregisters it. Scan results
 * reach the list through onUpdatedAccessPoints. The chosen field carries a pick from the list tap
 * to the connect button. The status line shows the join result and later the connected SSID.
 */
package com.jaltato.thinkwarecloud.common.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.apmanager.AccessPoint;
import com.jaltato.thinkwarecloud.apmanager.listener.IAPActionListener;

import java.util.ArrayList;

/**
 * The Wi-Fi networks in range, to join the dashcam's: picking one asks for its password (when it
 * has one) and joins it. The guide closes this once the dashcam is connected.
 */
public class WifiListDialog extends DialogFragment implements IAPActionListener {

    private WifiManager wifiManager;
    private ArrayAdapter<AccessPoint> adapter;
    private AccessPoint chosen;
    private View passwordGroup;
    private EditText passwordInput;
    private TextView statusText;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Networks with an empty SSID are dropped. The status argument 0 is ignored by
            // onUpdatedAccessPoints.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                ArrayList<AccessPoint> list = new ArrayList<>();
                for (ScanResult result : wifiManager.getScanResults()) {
                    if (!TextUtils.isEmpty(result.SSID)) {
                        list.add(new AccessPoint(result));
                    }
                }
                onUpdatedAccessPoints(0, list);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                onUpdatedAccessPointInfo(wifiManager.getConnectionInfo(), info);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wifi_list, container, false);
        wifiManager = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<AccessPoint>());
        ListView list = (ListView) view.findViewById(R.id.wifi_list);
        list.setAdapter(adapter);
        passwordGroup = view.findViewById(R.id.wifi_password_group);
        passwordInput = (EditText) view.findViewById(R.id.wifi_password);
        statusText = (TextView) view.findViewById(R.id.wifi_status);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // For a secured network, the password field is shown and cleared, the status shows
                // its SSID, and joining waits for the connect button. An open network is joined at
                // once with no password.
                chosen = adapter.getItem(position);
                if (chosen.secured) {
                    passwordGroup.setVisibility(View.VISIBLE);
                    passwordInput.setText("");
                    statusText.setText(chosen.ssid);
                } else {
                    join(chosen, null);
                }
            }
        });
        view.findViewById(R.id.wifi_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a row has been picked. A blank password makes join build an
                // open-network configuration.
                if (chosen != null) {
                    join(chosen, passwordInput.getText().toString());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // This registration pairs with the unregister in onPause. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so the two must stay balanced.
        requireContext().registerReceiver(scanReceiver, filter);
        wifiManager.startScan();
    }

    @Override
    public void onPause() {
        requireContext().unregisterReceiver(scanReceiver);
        super.onPause();
    }

    private void join(AccessPoint accessPoint, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID and key wrapped in double quotes; for example,
        // MyCam becomes "MyCam". A null or empty password selects no key management, and any other
        // password becomes a WPA pre-shared key.
        config.SSID = "\"" + accessPoint.ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, and the short-circuit keeps enableNetwork from being
        // called with it. Passing true asks the system to connect to this network and disable the
        // others. started only means the request was accepted, not that the link is up.
        boolean started = networkId != -1 && wifiManager.enableNetwork(networkId, true);
        statusText.setText(started ? getString(R.string.wifi_joining, accessPoint.ssid)
                : getString(R.string.wifi_join_failed, accessPoint.ssid));
    }

    @Override
    public void onUpdatedAccessPoints(int status, ArrayList<AccessPoint> list) {
        // Each scan replaces the whole list.
        adapter.clear();
        adapter.addAll(list);
    }

    @Override
    public void onUpdatedAccessPointInfo(WifiInfo wifiInfo, NetworkInfo networkInfo) {
        // Only a connected state updates the status. The SSID is shown as WifiInfo reports it,
        // which may include surrounding quotes.
        if (networkInfo != null && networkInfo.isConnected() && wifiInfo != null) {
            statusText.setText(wifiInfo.getSSID());
        }
    }
}
