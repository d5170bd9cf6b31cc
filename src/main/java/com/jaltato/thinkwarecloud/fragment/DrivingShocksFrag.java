/*
 * Shows the server's driving-shock recordings for one dashcam. requestList posts a
 * record.recordlist request with the uuid and record mode, and onListCompleted turns the
 * RecordListWorker reply into AmbaFile rows through showRecords. A receiver registered in onCreate
 * and removed in onDestroy calls requestList again whenever a push of this screen's type arrives.
 * Delete replies come back through the same onListCompleted and reload the list on success. Every
 * failure callback hides the progress and shows a dialog that leaves the screen.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.entry.RecordListEntry;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.DeleteRecordListWorker;
import com.jaltato.thinkwarecloud.network.worker.RecordListWorker;
import com.jaltato.thinkwarecloud.player.vlc.VlcPlayer;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the driving-shock videos held on the server for the dashcam named by the "uuid" argument
 * (record.recordlist with recordMode "01"). It reloads when a driving-shock push ("03") arrives,
 * and plays the record named by a "fileName" argument once the list is in. Download goes through
 * the base class's quota check; delete goes to the server and is answered here.
 */
public class DrivingShocksFrag extends RecordListFrag {
    private static final String TAG = "DrivingShocksFrag";
    /**
     * Action the push receiver listens for; the push type is read from the intent's "type" extra.
     */
    private static final String ACTION_PUSH = "com.jaltato.thinkwarecloud.ACTION_PUSH";

    /**
     * Dashcam id from the arguments, sent as the "uuid" field of every list request. It stays null
     * when the fragment has no arguments.
     */
    private String uuid;
    /**
     * Record to play after the first list that contains it. It is set to null once playback
     * starts, so a later reload from a push or a delete does not open the player again.
     */
    private String targetFileName;
    private BroadcastReceiver pushReceiver;
    /**
     * Bound to the thread that creates the fragment and passed to requestSgw with each list
     * request.
     */
    private final Handler handler = new Handler();

    /** The record mode sent to the server and used for deletes. */
    protected String getRecordMode() {
        // These three getters are protected and not final, so a subclass can override them
        // together to run the same flow for another record mode, push type and storage type.
        return DRIVING_SHOCK_TYPE;
    }

    /** The push type that announces a new video of this kind. */
    protected String getPushType() {
        return "03";
    }

    @Override
    protected AmbaFile.Type getStorageType() {
        return AmbaFile.Type.DrivingShock;
    }

    @Override
    protected int getTitleResId() {
        return R.string.str_driving_shock_video;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them uuid stays null and nothing is played.
        Bundle args = getArguments();
        if (args != null) {
            uuid = args.getString("uuid");
            targetFileName = args.getString("fileName");
            setBlackboxUUID(uuid);
        }
        // Any broadcast whose type extra matches getPushType reloads the whole list, and other
        // types are ignored. TextUtils.equals is false when the extra is missing, so such a push
        // is ignored too.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(getPushType(), intent.getStringExtra("type"))) {
                    requestList();
                }
            }
        };
        // The receiver is tied to the activity rather than to onResume and onPause, so pushes
        // reload the list even while another page covers this one.
        Activity activity = getActivity();
        if (activity != null) {
            activity.registerReceiver(pushReceiver, new IntentFilter(ACTION_PUSH));
        }
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        // Unregistering before super.onDestroy keeps broadcasts from reaching a fragment that is
        // being torn down.
        if (pushReceiver != null && activity != null) {
            activity.unregisterReceiver(pushReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void fillListItems(Boolean isLocalFile) {
        // A file already on the phone gets Export in place of Download; Delete is offered either
        // way.
        mItemMenuDialog.addListItem(new PopupListAdapter.PopupListItem(
                isLocalFile ? mListLabelExport : mListLabelDownload));
        mItemMenuDialog.addListItem(new PopupListAdapter.PopupListItem(mListLabelDelete));
    }

    /**
     * The server's list, not the dashcam's: it needs no dashcam connection.
     */
    @Override
    protected void requestList() {
        // The progress is hidden again in onListCompleted or in any failure callback.
        showFullProgress();
        // The resource is a format string that takes the server address as its only argument.
        String url = String.format(getResources().getString(R.string.request_record_recordList), RequestHelper.getServerUrl());
        HashMap<String, String> map = new HashMap<>();
        map.put("uuid", uuid);
        map.put("recordMode", getRecordMode());
        // The body is a JSON object holding uuid and recordMode; this fragment is passed as the
        // listener for the reply.
        RequestHelper.requestSgw("record.recordlist", url, JsonUtil.mapToJsonString(map), this, null, handler);
        // Select-all is cleared before the reply arrives, because the rows are about to be
        // replaced.
        mAllSelectCheckBox.setChecked(false);
        updateUpperButtons();
    }

    /**
     * The list comes from the server, so losing the dashcam leaves this screen open.
     */
    @Override
    public void onAmbaStateChanged() {
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        // List replies and delete replies both arrive here and are told apart by worker class; any
        // other worker goes to the base class.
        if (worker instanceof RecordListWorker) {
            hideFullProgress();
            RecordListWorker listWorker = (RecordListWorker) worker;
            // Only a resultCd of "000" in the first header entry counts as success. Any other
            // code, including a missing one, shows the failure dialog and leaves the rows as they
            // were.
            String result = listWorker.getHeaderInfo().get(0).getValue("resultCd");
            if (!TextUtils.equals(result, "000")) {
                showServerFailDialog();
                return;
            }
            showRecords(listWorker.getBodyInfo());
        } else if (worker instanceof DeleteRecordListWorker) {
            hideFullProgress();
            String result = worker.getHeaderInfo().get(0).getValue("resultCd");
            if (TextUtils.equals(result, "000")) {
                Util.showToast(mActivity, getResources().getString(R.string.format_complete_delete));
                // A successful delete reloads the list from the server instead of removing rows
                // locally.
                requestList();
            } else {
                // The result code is appended in square brackets after the error text, so the user
                // can see it.
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + result + "]");
            }
        } else {
            super.onListCompleted(worker, request);
        }
    }

    /**
     * Builds the rows from the server records and finds the requested target in the same pass.
     */
    private void showRecords(ArrayList<RecordListEntry> records) {
        ArrayList<AmbaFile> files = new ArrayList<>();
        RecordListEntry target = null;
        if (records != null) {
            int index = 0;
            for (RecordListEntry record : records) {
                // Records that getServerFile cannot convert are skipped without using an index, so
                // the kept rows are numbered 1, 2, 3 and so on with no gaps.
                AmbaFile file = AmbaFile.getServerFile(record);
                if (file == null) {
                    continue;
                }
                // The type is overwritten with this screen's storage type on every row, whatever
                // getServerFile set.
                file.type = getStorageType();
                file.index = ++index;
                // Marked as downloaded when a file with the same recordFileName exists in the
                // local video folder. The check compares names only.
                file.downloaded = new File(AmbaFile.getVideoDir() + record.getValue("recordFileName")).exists();
                files.add(file);
                // If several records share the target name, the last one wins.
                if (targetFileName != null && TextUtils.equals(record.getValue("recordFileName"), targetFileName)) {
                    target = record;
                }
            }
        }
        // mEmptyView is only ever made visible here, never hidden, while the list view is switched
        // both ways.
        mListView.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
        // sortList orders the full list, and the adapter gets only the current tab's part of it
        // through getList.
        mTotalList = mListAdapter.sortList(files);
        mListAdapter.setFiles(getList(getCurrentTab()));
        mListAdapter.notifyDataSetChanged(!files.isEmpty());
        if (files.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        updateUpperButtons();

        // This runs after every load while a target is pending. When the target is missing, a
        // toast is shown but targetFileName is kept, so a later reload can still play it.
        if (!TextUtils.isEmpty(targetFileName)) {
            if (target != null) {
                Intent playIntent = new Intent(mActivity, VlcPlayer.class);
                // The player gets the server's download URL, not a local path, even when the file
                // is also on the phone.
                playIntent.putExtra("videoPath", target.getValue("recordDownUrl"));
                playIntent.putExtra("videoName", targetFileName);
                playIntent.putExtra("remoteParamCheck", true);
                // A name that contains PAK, MOT or TIM anywhere asks the player for a low frame
                // rate.
                if (targetFileName.contains("PAK") || targetFileName.contains("MOT") || targetFileName.contains("TIM")) {
                    playIntent.putExtra("low_frame_rate", "low");
                }
                // Cleared before startActivity, so a reload while the player is open does not
                // start it a second time.
                targetFileName = null;
                startActivity(playIntent);
            } else {
                Logger.w(TAG, "record not found: " + targetFileName);
                Util.showToast(DashcamApplication.getContext(), getString(R.string.common_rec_list_empty));
            }
        }
    }

    /**
     * Shown when the server cannot give the list; confirming leaves the screen.
     */
    private void showServerFailDialog() {
        // Only the confirm button is shown, and pressing it pops this page off the back stack, so
        // a failed request leaves the screen.
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.information);
        dialog.setMainText(R.string.str_server_connection_fail_maintext_dialog_popup);
        dialog.setSubCenterText(R.string.str_server_connection_fail_subtext_dialog_popup);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
                mActivity.getSupportFragmentManager().popBackStack();
                dialog.cancel();
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Every failure callback ends here, for list requests and delete requests alike, so a failed
     * delete also closes the screen through the dialog.
     */
    private void onRequestFailed() {
        hideFullProgress();
        showServerFailDialog();
    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        onRequestFailed();
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        onRequestFailed();
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        onRequestFailed();
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        onRequestFailed();
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        onRequestFailed();
    }
}
