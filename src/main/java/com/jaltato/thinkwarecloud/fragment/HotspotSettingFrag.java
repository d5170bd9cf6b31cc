/*
 * Lists the hotspots stored on the dashcam and lets the user pick one or add one. onResume and a
 * return from NetworkAddActivity both call loadHotspots. It requests the "phone_id_info" list,
 * parses the bytes with getPhoneIdArrayList into the hotspots field, and redraws. The adapter rows
 * follow that field by position, with one extra add row at the end, and a click is sorted by its
 * position. Picking a hotspot asks for confirmation, then sends its index to the dashcam and
 * reports the outcome in a toast.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.NetworkAddActivity;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;

import java.util.ArrayList;

/**
 * The hotspots kept on the dashcam, read from its phone-id list. A row makes that hotspot the one
 * the dashcam joins; the last row opens NetworkAddActivity to add one, and the list is read again
 * when it returns. The screen closes when the dashcam is lost.
 */
public class HotspotSettingFrag extends MachLinkFragment {
    /**
     * Entry i here is adapter row i; showList always adds one more row after them for adding a
     * hotspot.
     */
    private final ArrayList<AmbaConnection.HotspotList> hotspots = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_listview_only, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_listview);
        adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With 2 hotspots, for example, positions 0 and 1 select a hotspot and position 2
                // opens the add screen.
                if (position < hotspots.size()) {
                    confirmSelect(hotspots.get(position));
                } else {
                    startActivityForResult(new Intent(mActivity, NetworkAddActivity.class),
                            NetworkAddActivity.REQUEST_CODE_NETWORKADD);
                }
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        // Shows the entries from the last load, which is only the add row on first creation; the
        // real load happens in onResume.
        showList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.str_hotspot_setting);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
        loadHotspots();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so any return with this request code reloads the list.
        if (requestCode == NetworkAddActivity.REQUEST_CODE_NETWORKADD) {
            loadHotspots();
        }
    }

    @Override
    public void onAmbaStateChanged() {
        super.onAmbaStateChanged();
        if (AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.NotConnected && isAdded()) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    private void loadHotspots() {
        final AmbaConnection conn = AmbaConnection.getInstance();
        showFullProgress();
        conn.getHotspotList(new AmbaFile.HotspotResuleListener() {
            @Override
            public void onHotspotResult(byte[] bytes) {
                hideFullProgress();
                // The old entries are cleared even when bytes is null, so a failed read leaves
                // only the add row.
                hotspots.clear();
                if (bytes != null) {
                    hotspots.addAll(conn.getPhoneIdArrayList(bytes));
                }
                // The field is updated even after the fragment is detached; only the redraw needs
                // it attached.
                if (isAdded()) {
                    showList();
                }
            }
        }, "phone_id_info");
    }

    private void showList() {
        adapter.clear();
        for (AmbaConnection.HotspotList hotspot : hotspots) {
            adapter.add(hotspot.ssid);
        }
        adapter.add(getString(R.string.hotspot_add));
    }

    private void confirmSelect(final AmbaConnection.HotspotList hotspot) {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.str_hotspot_setting);
        // The SSID is formatted into the hotspot_select_confirm string.
        dialog.setMainText(getString(R.string.hotspot_select_confirm, hotspot.ssid));
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog d, DialogBase.ButtonIndex index) {
                // Only BUTTON_2, the confirm button, applies the choice; BUTTON_1, the cancel
                // button, does nothing here.
                if (index == DialogBase.ButtonIndex.BUTTON_2) {
                    select(hotspot);
                }
                return true;
            }
        });
        dialog.show();
    }

    private void select(AmbaConnection.HotspotList hotspot) {
        showFullProgress();
        // The index is stored as a string and parsed to an int before it is sent to the dashcam.
        AmbaConnection.getInstance().setHotspotIndex(Integer.parseInt(hotspot.index), new AmbaResultListener() {
            @Override
            public void onResult(boolean success) {
                hideFullProgress();
                // The application context is used, so the toast does not depend on this page still
                // being attached when the reply arrives.
                Util.showToast(DashcamApplication.getContext(),
                        DashcamApplication.getContext().getString(success ? R.string.msg_config_applied : R.string.network_error_noti));
            }
        });
    }
}
