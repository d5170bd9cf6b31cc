/*
 * Shows BroadcastManager's list of found dashcams and keeps it current. showDevices copies the
 * manager's list into a local list and rebuilds the rows from that copy. Every search callback
 * posts that same refresh onto the UI thread. onCreate first shows what is already known and
 * starts a search only when nothing is. Both a tap and the exit button cancel the search; a tap
 * also connects AmbaConnection to the chosen device's address before closing.
 */
package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.blackbox.BroadcastDeviceEntry;
import com.jaltato.thinkwarecloud.blackbox.BroadcastManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.listener.IBroadcastDeviceListener;

import java.util.ArrayList;

/**
 * Picks one of the dashcams found on the phone's hotspot (MainActivity opens it with
 * call=select_hotspot when the search found more than one) and connects to it. With no dashcam
 * found yet it searches again.
 */
public class SelectBlackboxActivity extends BaseActivity implements IBroadcastDeviceListener, AdapterView.OnItemClickListener {
    /**
     * The search time in milliseconds (40000 is 40 seconds), passed to BroadcastManager.request.
     */
    private final int searchTimeout = 40000;

    /**
     * A copy taken in showDevices, and the rows are built in the same order. onItemClick's
     * position therefore picks the matching entry even if the manager's list has changed since.
     */
    private final ArrayList<BroadcastDeviceEntry> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    /**
     * A single Runnable, so callbacks from any thread all run the same refresh on the UI thread.
     */
    private final Runnable showDevicesTask = new Runnable() {
        @Override
        public void run() {
            showDevices();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        ((TextView) findViewById(R.id.select_title)).setText(R.string.select_blackbox_title);
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastManager.getSingleton().cancel();
                finish();
                overridePendingTransition(0, R.animator.slide_down_info);
            }
        });

        emptyView = (TextView) findViewById(R.id.select_empty);
        ListView listView = (ListView) findViewById(R.id.select_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());

        // This shows results left by an earlier search before deciding whether to start a new one.
        showDevices();
        if (devices.isEmpty()) {
            // Only an empty list starts a search, with this activity as listener, so the callbacks
            // below refresh the rows.
            BroadcastManager.getSingleton().request(this, searchTimeout);
        }
    }

    /** One row per found dashcam: its nickname or model, and its address. */
    private void showDevices() {
        devices.clear();
        devices.addAll(BroadcastManager.getSingleton().deviceListArrayList);
        adapter.clear();
        for (BroadcastDeviceEntry device : devices) {
            String name = device.getValue(BroadcastDeviceEntry.BLACKBOX_NICKNAME);
            if (TextUtils.isEmpty(name)) {
                name = device.getValue(BroadcastDeviceEntry.BLACKBOX_MODEL);
            }
            adapter.add(name + " (" + device.getValue(BroadcastDeviceEntry.BLACKBOX_IP_ADDRESS) + ")");
        }
        // The empty text always says searching, and it shows whenever no device is listed,
        // including after a failed search.
        emptyView.setText(R.string.select_blackbox_searching);
        emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The search is cancelled first; then the connection starts with the address from the
        // copied row.
        BroadcastManager.getSingleton().cancel();
        AmbaConnection.getInstance().connect(this, devices.get(position).getValue(BroadcastDeviceEntry.BLACKBOX_IP_ADDRESS));
        finish();
        overridePendingTransition(0, R.animator.slide_down_info);
    }

    /**
     * Nothing is needed here, because the searching text already shows while the list is empty.
     */
    @Override
    public void onSearchBlackboxStart() {
    }

    @Override
    public void onSearchBlackboxComplete() {
        runOnUiThread(showDevicesTask);
    }

    @Override
    public void onSearchBlackboxFail() {
        // A failed search still refreshes, so anything found before the failure is listed.
        runOnUiThread(showDevicesTask);
    }

    /** Called on the search's receiving thread. */
    @Override
    public void onAddBlackboxList() {
        runOnUiThread(showDevicesTask);
    }
}
