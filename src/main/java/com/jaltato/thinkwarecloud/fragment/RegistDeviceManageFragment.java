/*
 * Lists the devices returned by a blackbox.list request and opens a name editor for the one
 * tapped. Creating the view shows a full-screen progress indicator and sends the request. The list
 * starts empty and is filled in onListCompleted, which decodes each Base64 nickname and adds one
 * arrow item per device. Each item's id is its index in the devices list, and onItemSelected uses
 * that index to fetch the uuid and nickname it passes to DeviceNameEditFrag. Every reply callback
 * hides the progress indicator.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.BlackboxListEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxListWorker;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;

/**
 * Class to be used to manage registered devices
 */
public class RegistDeviceManageFragment extends PrefBaseFrag implements IContentListListener{


    private static final String TAG = "RegistDeviceManageFragment";

    private PrefListItem lastItem;
    /**
     * Body of the last successful list reply; null until then, and indexed by item id in
     * onItemSelected.
     */
    private ArrayList<BlackboxListEntry> devices = null;


    /* ============================================================
     * private
     * ============================================================ */
    private void loadDeviceList(){
        // The progress indicator shown here is hidden by whichever callback answers the request.
        showFullProgress();
        String url = String.format(getResources().getString(R.string.request_blackbox_list), RequestHelper.getServerUrl());
        RequestHelper.requestSgw("blackbox.list", url, null, this, null, new Handler());
     }

    /* ============================================================
     * override BaseFragment
     * ============================================================ */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The request starts before the base view is built, and each call to onCreateView sends a
        // new request.
        loadDeviceList();

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Left empty because the items depend on the server reply and are added in onListCompleted.
     */
    @Override
    protected void setListItems() {
    }

    /**
     * @see PrefBaseFrag#onItemSelected(int)
     */
    @Override
    protected void onItemSelected(final int position) {
        Logger.d(TAG, "onItemSelected(" + position + ")");

        Fragment fragment = new DeviceNameEditFrag();
        Bundle bun = new Bundle();
        // position is the item id, which equals the index used when the item was added, so it
        // selects the matching entry.
        bun.putString("uuid", devices.get(position).getValue("uuid"));

        // The nickname arrives Base64-encoded; it is decoded and turned into a String with the
        // platform default charset, which is UTF-8 on Android.
        byte[] nickname = Base64.decode(devices.get(position).getValue("nickname"), Base64.DEFAULT);
        bun.putString("nickname", new String(nickname));
        fragment.setArguments(bun);
        mActivity.stackFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.regist_device_manage);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }

    /* ============================================================
     * implement IContentListListener
     * ============================================================ */
    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        if(worker instanceof BlackboxListWorker){
            BlackboxListWorker listWorker = (BlackboxListWorker)worker;
            // Only a BlackboxListWorker reply adds items; for any other worker the method goes
            // straight to hiding the progress indicator.
            String resultCd = listWorker.getHeaderInfo().get(0).getValue("resultCd");
            if(resultCd.equals("000")){
                devices = listWorker.getBodyInfo();
                if(devices != null && devices.size() > 0){
                    for(int i = 0 ; i < devices.size() ; i++){
                        byte[] nickname = Base64.decode(devices.get(i).getValue("nickname"), Base64.DEFAULT);
                        String model = devices.get(i).getValue("model");
                        // Label example: nickname "Car" and model "X1" give "Car (X1)".
                        lastItem = PrefListItem.newArrow(i, new String(nickname) + " (" + model + ")");
                        mListAdapter.add(lastItem);
                    }
                }
            }else{
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCd + "]");
            }
        }
        // Runs after a success, an error code or another worker, so the progress indicator is
        // hidden after every completed reply.
        hideFullProgress();
    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // The failure callbacks only log under the CHECKS tag and hide the progress indicator; no
        // message is shown and the list stays empty.
        Logger.d("CHECKS", "onListFailed(" + worker + ", " + request + ")");
        hideFullProgress();
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {

        Logger.d("CHECKS", "onSessionExpired(" + worker + ", " + request + ")");
        hideFullProgress();
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onNetworkBlock(" + worker + ", " + request + ")");
        hideFullProgress();
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onNetworkFailed(" + worker + ", " + request + ")");
        hideFullProgress();
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d("CHECKS", "onParsingException(" + worker + ", " + request + ")");
        hideFullProgress();
    }
}
