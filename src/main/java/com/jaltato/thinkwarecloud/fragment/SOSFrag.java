/*
 * Lists the SOS recordings a dashcam has stored on the server, reusing the record-list screen from
 * RecordListFrag and swapping in SOS storage, title, menu items and a server request. The uuid and
 * optional fileName arguments read in onCreate drive requestList, which sends a record-list
 * request whose reply arrives in onListCompleted; there the list is rebuilt and, if fileName names
 * a returned record, that video opens in VlcPlayer once. A push broadcast of type "05" repeats
 * requestList while the fragment lives. Deleting runs through deleteContext, one file per message
 * posted to the list view, and stops when doCancelDeletingFiles clears that context.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;
import com.jaltato.thinkwarecloud.adapter.RecListWifiAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaFileListener;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.entry.RecordListEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.DeleteRecordListWorker;
import com.jaltato.thinkwarecloud.network.worker.RecordListWorker;
import com.jaltato.thinkwarecloud.player.vlc.VlcPlayer;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SOSFrag extends RecordListFrag implements IContentListListener{

    /**
     * Holds the deletion in progress, or null when nothing is being deleted. doDeleteFiles sets
     * it, and it is cleared after the last file or by doCancelDeletingFiles; every deleteNextFile
     * step checks it, so clearing it stops the chain at the next posted step.
     */
    private SOSFrag.DeleteContext deleteContext;

    /**
     * Progress state for one batch deletion: the caller's listener, a separate list of the files
     * to delete, and the position of the next file.
     */
    private class DeleteContext {
        AmbaFileListener listener;
        ArrayList<AmbaFile> files;
        /**
         * Zero-based position in files of the file that the next deleteNextFile call removes.
         */
        int index;
    }

    /**
     * Created in onCreate and registered on the host activity; onDestroy unregisters it.
     */
    private SOSFrag.PushReceiver pushReceiver;

    private String uuid;
    /**
     * Record file name to open as soon as the list loads; cleared once that video has been
     * launched, so later reloads do not open it again.
     */
    private String targetFileName;
    /**
     * Body entries of the latest record-list reply; onListCompleted also searches it for
     * targetFileName and reads the matched record's download URL from it.
     */
    private ArrayList<RecordListEntry>  recordList;

    private final String logTag = SOSFrag.class.getSimpleName();
    /**
     * Match state for targetFileName, set during the search in onListCompleted and reset to false
     * and -1 after the player starts.
     */
    private boolean videoFound = false;
    private int matchedIndex = -1;

    /**
     * Reloads the list when the app broadcasts a push whose type is "05"; any other action or type
     * is only logged.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, action);
            if(TextUtils.equals(action, "com.jaltato.thinkwarecloud.ACTION_PUSH")){
                String type = intent.getStringExtra("type");
                if(TextUtils.equals(type, "05")){
                    requestList();
                }
            }
        }
    }

    /**
     * Reads the device uuid and the optional file name to play, then registers pushReceiver on the
     * host activity. Without arguments uuid stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
            uuid = getArguments().getString("uuid");
            targetFileName = getArguments().getString("fileName");
            setBlackboxUUID(uuid);
        }
        pushReceiver = new SOSFrag.PushReceiver();

        Activity activity = getActivity();
        if(activity != null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jaltato.thinkwarecloud.ACTION_PUSH");
            activity.registerReceiver(pushReceiver, intentFilter);
        }
    }

    /**
     * Inserts the SOS info banner as the second child of rec_layout (position 1), right after the
     * layout's first child. If the base class produced no view, that null is returned unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view==null)
            return view;

        LinearLayout recLayout = (LinearLayout) view.findViewById(R.id.rec_layout);
        View textView = mActivity.getLayoutInflater().inflate(R.layout.view_parkingshock_info, null);
        Util.applyTypefaceRecursive((ViewGroup)textView, mEnv.getTypeface());

        TextView sosvideoText = (TextView) textView.findViewById(R.id.video_info_text);
        sosvideoText.setText(getString(R.string.str_sos_info));

        recLayout.addView(textView, 1);

        return view;
    }

    /**
     * Unregisters the receiver before the base teardown; this is skipped when the fragment is no
     * longer attached to an activity.
     */
    @Override
    public void onDestroy(){
        if(pushReceiver != null){
            Activity activity = getActivity();
            if(activity != null)
                activity.unregisterReceiver(pushReceiver);
        }
        super.onDestroy();
    }

    /*
     *  ===================== RecordListFrag Override start ===========================
     */
    @Override
    protected AmbaFile.Type getStorageType() {
        return AmbaFile.Type.SOS;
    }

    @Override
    protected TitleBarFrag.ButtonType getTitleLeftButtonType() {
        return TitleBarFrag.ButtonType.BACK;
    }

    @Override
    protected int getTitleResId() {
        return R.string.menu_sos_video;
    }

    /**
     * Builds the per-item popup menu. The first entry is Export for a file already on the phone or
     * Download for a server file, and the second is Delete.
     */
    @Override
    protected void fillListItems(Boolean isLocalFile) {
        PopupListAdapter.PopupListItem item;

        if (isLocalFile) {
            item = new PopupListAdapter.PopupListItem(mListLabelExport);
        } else {
            item = new PopupListAdapter.PopupListItem(mListLabelDownload);
        }
        mItemMenuDialog.addListItem(item);

        item = new PopupListAdapter.PopupListItem(mListLabelDelete);
        mItemMenuDialog.addListItem(item);
    }

    @Override
    protected RecListWifiAdapter getRecListAdapter() {
         return new RecListWifiAdapter(getActivity());
    }

    @Override
    protected String getFilePrefix() {
        return "REC";
    }

    @Override
    protected String getRemoteRootPath() {
        return "/tmp/fuse_d";
    }
    /*
     *  ===================== RecordListFrag Override end ===========================
     */

    @Override
    protected void changeTitleButtons() {
        mTitlebar.setButtons(TitleBarFrag.ButtonType.CANCEL, TitleBarFrag.ButtonType.COPY, TitleBarFrag.ButtonType.TRASH);
    }

    /**
     * Only drops deleteContext. A deleteNextFile step that is already posted still runs but
     * returns at its null check, so no further files are removed and no final progress callback is
     * sent.
     */
    @Override
    protected void doCancelDeletingFiles() {
        Logger.w(logTag, "Canceling Deleting Files");
        deleteContext = null;
    }

    /**
     * Starts a batch delete. The first file is removed synchronously inside this call, and the
     * rest follow through posted steps.
     */
    @Override
    protected void doDeleteFiles(final AmbaFileListener listener, ArrayList<AmbaFile> files){
        SOSFrag.DeleteContext deleteContext = new SOSFrag.DeleteContext();
        deleteContext.listener = listener;
        deleteContext.files = new ArrayList<>(files);
        deleteContext.index = 0;
        this.deleteContext = deleteContext;
        deleteNextFile();
    }


    /**
     * Removes the file at deleteContext.index from local storage, reports progress, then posts
     * itself for the next index. Example with 3 files: the calls report (f0,0,3), (f1,1,3) and
     * (f2,2,3), then a final (f2,3,3) marks completion and deleteContext becomes null. It returns
     * silently when there is no context, no list, or the index is already past the end.
     */
    private void deleteNextFile(){
        if (deleteContext == null) {
            Logger.v(logTag, "deleteContext is null on deleteNextFile()");
            return;
        }

        ArrayList<AmbaFile> files = deleteContext.files;
        if (files == null) {
            Logger.v(logTag, "deleteContext.files is null on deleteNextFile()");
            return;
        }

        final int count = files.size();
        final int index = deleteContext.index;
        if (count <= index) {
            Logger.v(logTag, "deleteContext.files.size() = " + count + " while deleteContext.index = " + index);
            return;
        }

        final AmbaFile file = deleteContext.files.get(index);
        final AmbaFileListener listener;
        Logger.v(logTag, "Deleting file: " + file);

        String mediaName = file.getLocalFilename();

        // Only the local copy named by getLocalFilename is deleted. The result of delete is not
        // checked, so progress is reported whether or not the file existed.
        final File f = new File(mediaName);
        f.delete();

        int nextIndex = index + 1;
        listener = deleteContext.listener;
        if (listener != null) {
            // Progress is posted rather than called directly, so the listener runs on the list
            // view's thread after the current step finishes.
            postToListView(new Runnable() {
                @Override
                public void run() {
                    listener.onFileProgress(file, index, count);
                }
            });
        }

        // Each step is a separate message, which lets a cancel that arrives between steps take
        // effect before the next file.
        if (nextIndex < count) {
            deleteContext.index = nextIndex;
            postToListView(new Runnable() {
                @Override
                public void run() {
                    deleteNextFile();
                }
            });
        } else {
            // This extra callback, whose index equals count, tells the listener the batch is
            // finished.
            if (listener != null) {
                postToListView(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFileProgress(file, count, count);
                    }
                });
            }
            this.deleteContext = null;
        }
    }


    /**
     * Queues work on mListView's message queue, so the list view must already exist.
     */
    private void postToListView(Runnable runnable) {
        mListView.post(runnable);
    }

    /**
     * Shows the full-screen progress, which each server callback hides. It also unchecks
     * select-all because the list is about to be replaced.
     */
    @Override
    protected void requestList() {
        Logger.v(logTag, "requestList()");
        showFullProgress();
        requestRecordList(uuid);
        mAllSelectCheckBox.setChecked(false);
        updateUpperButtons();
    }


    /**
     * 녹화파일 리스트를 요청하는 부분
     */
    private void requestRecordList(String uuid) {
        // Asks for this device's records with recordMode "03". Callbacks go through handler,
        // which is bound to the looper of the thread that built this fragment.
        String url = String.format(getResources().getString(R.string.request_record_recordList), RequestHelper.getServerUrl());
        // The request body is a JSON object holding the device uuid and SOS_TYPE as recordMode,
        // and this fragment is the listener for the reply.
        HashMap<String, String> map = new HashMap<>();
        map.put("uuid", uuid);
        map.put("recordMode", SOS_TYPE);
        RequestHelper.requestSgw("record.recordlist", url, JsonUtil.mapToJsonString(map), this, null, handler);
    }


    /*
     *  ===================== IContentListListener start ===========================
     */
    private void showServerFailDialog() {
        // Failure dialog with a single confirm button; confirming pops the back stack and leaves
        // this screen.
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.information);
        dialog.setMainText(R.string.str_server_connection_fail_maintext_dialog_popup);
        dialog.setSubCenterText(R.string.str_server_connection_fail_subtext_dialog_popup);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);

        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
                if (which == DialogBase.ButtonIndex.BUTTON_1) {
                    mActivity.getSupportFragmentManager().popBackStack();
                    dialog.cancel();
                }
                return true;
            }
        });

        dialog.show();
    }

    /**
     * Handles replies for both the record list and a record deletion, and passes any other worker
     * to the base class. Only the first header's resultCd is read, and "000" means success.
     */
    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        if (worker instanceof RecordListWorker) {

            if(recordList != null && recordList.size() > 0){
                recordList.clear();
            }

            RecordListWorker recordListWorker = (RecordListWorker)worker;

            recordList = recordListWorker.getBodyInfo();
            ArrayList<HeaderEntry> headerList = recordListWorker.getHeaderInfo();
            String result = headerList.get(0).getValue("resultCd");


            if(TextUtils.equals(result, "000")){

                if(recordList != null && recordList.size() > 0){

                    String localPath;
                    ArrayList<AmbaFile> fileItems = new ArrayList<>();
                    int index = 0;
                    // Builds one AmbaFile per record with a 1-based index, marked downloaded when
                    // a file with the record's recordFileName already exists in the local video
                    // directory. Example: three records get indexes 1, 2 and 3.
                    for(int i = 0; i < recordList.size(); i++){

                        AmbaFile server = AmbaFile.getServerFile(recordList.get(i));
                        localPath = AmbaFile.getVideoDir() + recordList.get(i).getValue("recordFileName");

                        File local = new File(localPath);
                        index++;

                        server.index = index;
                        server.downloaded = local.exists();
                        fileItems.add(server);

                        Logger.d(logTag, "get local path = " + local + "\nindex = " + server.index + "\nisDownloaded = " + server.downloaded);
                    }

                    mListView.setVisibility(View.VISIBLE);
                    // The sorted full list is kept in mTotalList, and the adapter gets only the
                    // entries for the current tab.
                    mTotalList = mListAdapter.sortList(fileItems);

                    final ArrayList<AmbaFile> tabFiles = getList(getCurrentTab());
                    mListAdapter.setFiles(tabFiles);
                    mListAdapter.notifyDataSetChanged(true);

                    // Searches for the record whose recordFileName equals targetFileName; the
                    // first match wins.
                    if(targetFileName != null && !targetFileName.isEmpty()){
                        for(int i=0; i<recordList.size(); i++){
                            if(TextUtils.equals(recordList.get(i).getValue("recordFileName"), targetFileName)){
                                videoFound = true;
                                matchedIndex = i;
                                break;
                            }
                        }

                        if(videoFound && matchedIndex != -1){
                            // Plays the server copy through its recordDownUrl, not a local file.
                            Intent playIntent = new Intent(mActivity, VlcPlayer.class);
                            playIntent.putExtra("videoPath", recordList.get(matchedIndex).getValue("recordDownUrl"));
                            playIntent.putExtra("videoName", recordList.get(matchedIndex).getValue("recordFileName"));
                            playIntent.putExtra("remoteParamCheck", true);

                            // Names containing PAK, MOT or TIM also carry the low_frame_rate extra
                            // set to "low".
                            if(targetFileName.contains("PAK") || targetFileName.contains("MOT") || targetFileName.contains("TIM")){
                                playIntent.putExtra("low_frame_rate", "low");
                            }

                            startActivity(playIntent);
                            // Resetting the match state and clearing targetFileName keeps a later
                            // push-triggered reload from launching the player again.
                            videoFound = false;
                            matchedIndex = -1;
                            targetFileName = null;
                        }else{

                            // When the requested file is not in the reply, a toast shows the
                            // empty-list message. targetFileName is kept, so the next reload
                            // searches for it again.
                            Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext().getResources().getString(R.string.common_rec_list_empty));
                        }

                    }
                }else{
                    // An empty reply hides the list, empties mTotalList and shows the empty view.
                    mListView.setVisibility(View.GONE);

                    if(mTotalList != null && !mTotalList.isEmpty()){
                        mTotalList.clear();
                    }
                    final ArrayList<AmbaFile> tabFiles = getList(getCurrentTab());
                    mListAdapter.setFiles(tabFiles);
                    mListAdapter.notifyDataSetChanged(false);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                updateUpperButtons();

            }else{
                // Any resultCd other than "000" shows the dialog that leaves this screen.
                showServerFailDialog();
            }
            hideFullProgress();

        }else if (worker instanceof DeleteRecordListWorker) {
            ArrayList<HeaderEntry> headerList = worker.getHeaderInfo();
            String result = headerList.get(0).getValue("resultCd");

            // After a successful server-side delete, the list is requested again to show the new
            // state. A failure toast includes the result code in brackets.
            if(TextUtils.equals(result, "000")){
                String deleteFileMsg = getResources().getString(R.string.format_complete_delete);
                Util.showToast(mActivity,deleteFileMsg);
                requestList();
            }else{
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + result + "]");
            }
            hideFullProgress();
        } else {
            super.onListCompleted(worker, request);
        }

    }

    /**
     * Each of the failure callbacks hides the progress and shows the same dialog, whose confirm
     * button closes this screen.
     */
    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        hideFullProgress();
        showServerFailDialog();
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        hideFullProgress();
        showServerFailDialog();
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        hideFullProgress();
        showServerFailDialog();
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        hideFullProgress();
        showServerFailDialog();

    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        hideFullProgress();
        showServerFailDialog();
    }
    /*
     *  ===================== IContentListListener end ===========================
     */


    private Handler handler = new Handler();

}
