/*
 * Shows the dashcam's GPS status as text rows and refreshes it while the page is resumed.
 * onCreateView fills the rows at once from the cached status. onResume posts the refresh runnable,
 * which asks the connection to update the status; its callback redraws from the cache and
 * schedules the next run one second later. onPause clears the resumed flag and any queued run,
 * which ends the loop, and a lost connection pops the page.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;

import java.util.ArrayList;

/**
 * The dashcam's GPS state (connection, time, speed, altitude, HDOP, signal), opened from the GPS
 * row of the dashcam info. It asks the dashcam once a second while it is shown, and closes when
 * the dashcam is lost.
 */
public class GpsInfoFrag extends MachLinkFragment {
    /**
     * The delay counts from each reply, not from each request, so a slow dashcam stretches the
     * interval instead of stacking requests.
     */
    private static final long REFRESH_MS = 1000;

    private final Handler handler = new Handler();
    private ArrayAdapter<String> adapter;
    /**
     * Checked inside the callback because a reply can arrive after onPause; without it, the loop
     * would reschedule itself after removeCallbacks had run.
     */
    private boolean resumed;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            final AmbaConnection conn = AmbaConnection.getInstance();
            conn.updateGpsStatus(new AmbaResultListener() {
                @Override
                public void onResult(boolean success) {
                    // The success flag is not checked: the cached status is shown, and the next
                    // poll is scheduled, either way.
                    if (!isAdded() || !resumed) {
                        return;
                    }
                    show(conn.getCachedGpsStatus());
                    handler.postDelayed(refresh, REFRESH_MS);
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_listview_only, container, false);
        adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.lv_listview)).setAdapter(adapter);
        show(AmbaConnection.getInstance().getCachedGpsStatus());
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    private void show(AmbaRemoteStatus.Gps gps) {
        adapter.clear();
        // Null until any status is known, which gives a single row reading connecting.
        if (gps == null) {
            adapter.add(getString(R.string.label_gps) + ": " + getString(R.string.gps_connecting));
            return;
        }
        int state;
        // Any connection value other than Connected or Disconnected is shown as connecting.
        switch (gps.connection) {
            case Connected:
                state = R.string.gps_connected;
                break;
            case Disconnected:
                state = R.string.gps_failed;
                break;
            default:
                state = R.string.gps_connecting;
                break;
        }
        adapter.add(getString(R.string.label_gps) + ": " + getString(state));
        adapter.add(getString(R.string.gps_time) + ": " + gps.time);
        // Only the speed carries a unit label; the other values are printed as given.
        adapter.add(getString(R.string.gps_speed) + ": " + gps.speed + " " + getString(R.string.km_h));
        adapter.add(getString(R.string.gps_altitude) + ": " + gps.altitude);
        adapter.add(getString(R.string.gps_hdop) + ": " + gps.hdop);
        adapter.add(getString(R.string.gps_signal) + ": " + gps.sensitivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.gps_info);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
        resumed = true;
        // Drops a run that is still queued before posting a fresh one, so resuming does not add a
        // second queued run.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override
    public void onPause() {
        resumed = false;
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    public void onAmbaStateChanged() {
        super.onAmbaStateChanged();
        // Only NotConnected closes the page; other states leave it open.
        if (AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.NotConnected && isAdded()) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }
}
