/*
 * Inflates a plain list, then asks the dashcam connection once for its "modem_info" status. The
 * response is parsed into AmbaRemoteStatus.ModemInfo and written as twelve labelled text rows. A
 * full-screen progress shows from the request until the response callback. The title bar is set up
 * again on every resume.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

import java.util.ArrayList;

/**
 * The hidden modem page (the fifth tap on the signal row of the dashcam info): every value of the
 * dashcam's "modem_info" status, one row each, read when the page opens.
 */
public class ModemInfoFrag extends MachLinkFragment {
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_listview_only, container, false);
        // The adapter starts empty and rows arrive only in the response callback, so the list is
        // blank until the dashcam answers.
        adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.lv_listview)).setAdapter(adapter);
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        // The request is sent on every view creation, so coming back to this page from the back
        // stack reads the status again.
        requestModemInfo();
        return view;
    }

    private void requestModemInfo() {
        showFullProgress();
        AmbaConnection.getInstance().getStatus("modem_info", new AmbaMessage.AmbaResponseBlock() {
            @Override
            public void onResponse(AmbaJsonMessage message) {
                // The progress is hidden before the checks below, so it does not stay up when the
                // page has gone or the message is null.
                hideFullProgress();
                // A response after the page has left changes nothing. A null message leaves the
                // list as it was, with no error shown.
                if (!isAdded() || message == null) {
                    return;
                }
                AmbaRemoteStatus.ModemInfo info = new AmbaRemoteStatus.ModemInfo(message);
                // Cleared first, so a second response replaces the twelve rows instead of
                // appending another twelve.
                adapter.clear();
                adapter.add("Model: " + info.model);
                adapter.add("External: " + info.external);
                adapter.add("PLMN: " + info.PLMN);
                adapter.add("Service: " + info.service);
                adapter.add("EARFCN: " + info.EARFCN);
                adapter.add("RSRP: " + info.RSRP);
                adapter.add("IMEI: " + info.IMEI);
                adapter.add("USIM: " + info.USIM);
                adapter.add("ICCID: " + info.ICCID);
                adapter.add("MDN: " + info.MDN);
                adapter.add("IP: " + info.IP);
                adapter.add("SW: " + info.SWVER);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.modem_info);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }
}
