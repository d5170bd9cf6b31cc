/*
 * Lists the dashcam recordings of one storage type and lets the user play, download, export,
 * inspect or delete them, with All, Front and Rear tabs filtering the list. requestList fetches
 * files over the device connection, sorts them through the adapter into mTotalList, and gives the
 * adapter the slice that getList builds for the current tab. Actions start from a row menu, or
 * from the title bar in edit mode; prepareSelectedList turns the menu item or the checked rows
 * into mSelectedList, which deletes, downloads and exports all share. Device files are downloaded
 * or deleted through AmbaConnection, while DrivingShock, ParkingShock and SOS records go through
 * server requests, where each download waits for a quota check and a per-file count that are
 * answered in onListCompleted. setType, and setBlackboxUUID for server records, must be called
 * before the view is created.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;
import com.jaltato.thinkwarecloud.adapter.RecListBaseAdapter;
import com.jaltato.thinkwarecloud.adapter.RecListWifiAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaConnectionListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaDownloadListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaFileListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.ExportFile;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.ListDialog;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.common.dialog.ProgressDialog;
import com.jaltato.thinkwarecloud.data.ListItem;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.CheckRecordPlayWorker;
import com.jaltato.thinkwarecloud.network.worker.CountDownloadRecordWorker;
import com.jaltato.thinkwarecloud.player.vlc.VlcPlayer;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ParcelableObject;
import com.jaltato.thinkwarecloud.web.SimpleWebServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Acts as its own tab-click, device-connection and server-response listener, so the replies to
 * quota checks and download counts both arrive in onListCompleted and are told apart by worker
 * class.
 */
@SuppressWarnings("WrongConstant")
public class RecordListFrag extends MachLinkFragment implements View.OnClickListener, AmbaConnectionListener, IContentListListener {

    public static final String MXPLAYER_PKG_AD = "com.mxtech.videoplayer.ad";
    public static final String MXPLAYER_PKG_PRO = "com.mxtech.videoplayer.pro";

    private static final String logTag = "RecordListFrag";

    protected static final int MSG_SHOW_TOAST = 4;
    protected static final int MSG_SHOW_MEDIAINFO = 1;
	protected static final int MSG_UPDATE_DELETE_PROGRESS = 2;
	protected static final int MSG_UPDATE_DOWNLOAD_PROGRESS = 3;
    protected static final int MSG_PROG_DLG_SUBTEXT_UPDATE = 6;
    protected static final int MSG_SHOW_FREESPACE_ERROR = 5;
    protected static final int MSG_ALLSELECT_CHECK = 7;
    protected static final int MSG_PROGRESS_TEXT_UPDATE = 8;

    /**
     * Tab indices double as the argument to getList and selectTab; the front and rear tabs keep
     * only files whose channel matches.
     */
    private final int tabAllIndex = 0;
    private final int tabFrontIndex = 1;
    private final int tabRearIndex = 2;

    /**
     * -1 means no tab has been chosen yet, so the first selectTab(tabAllIndex) call in
     * onCreateView is not skipped by its same-tab check; getList with -1 yields an empty list.
     */
    private int currentTab = -1;

    private final int frontTabValue = 1;
    private final int rearTabValue = 2;

    private Button tabAllButton;
    private Button tabFrontButton;
    private Button tabRearButton;

    /**
     * Set by setType; stays 0 for types that the switch there does not list.
     */
    private int titleResId;
    /**
     * Null until setType is called. onCreateView treats null as an invalid list: it shows the
     * empty view, skips the file prefix and leaves the title bar untouched.
     */
    private AmbaFile.Type storageType;
    private RelativeLayout listContainer;
    /**
     * Inflated separately from the main layout and added to listContainer; the adapter's
     * empty-list callback toggles it.
     */
    protected View mEmptyView;

	/**
	 * Item chosen by the last menu, tap or server download step; prepareSelectedList wraps it into
	 * a one-element list when edit mode is off.
	 */
	protected AmbaFile mSelectedItem;
	/**
	 * Rebuilt by prepareSelectedList at the start of each action. Delete progress removes finished
	 * files from it, and cancel or low-space errors clear it, which also empties any targetList
	 * that refers to the same list.
	 */
	protected ArrayList<AmbaFile> mSelectedList;
    /**
     * Menu labels are loaded once in onCreateView and matched by string equality in the item menu,
     * so they double as command keys.
     */
    protected String mListLabelDownload;
    protected String mListLabelDelete;
    /**
     * Stays null for DrivingShock, ParkingShock and SOS lists, so no menu entry can equal it there
     * and requestVideoInfo is not reached from the menu.
     */
    protected String mListLabelInfo;
    protected String mListLabelExport;
	protected RecListWifiAdapter mListAdapter;
	/**
	 * Created once by showProgressDialog and reused by every later delete and download, so its
	 * progress type is the one given on the first call.
	 */
	protected ProgressDialog mProgressDialog;
    /**
     * Reset to false when a delete or download starts, and set to true by the progress dialog's
     * cancel path.
     */
    protected boolean mbCanceled;
    /**
     * Set in onPause; onResume clears it only in its returning-from-pause branch. While it is
     * true, onResume keeps the current title buttons and does not reload the list.
     */
    private boolean paused;

    protected RuntimeEnv mEnv;
    protected AmbaConnection mAmbaConn;

    protected RelativeLayout mAllSelectLayout;
    protected CheckBox mAllSelectCheckBox;

    /**
     * Non-null while a file is downloading: set on each per-file progress callback and cleared on
     * completion, error or server result. A disconnect while it is set deletes its partial local
     * file and shows the failure dialog.
     */
    protected AmbaFile mDownloadingFile;
    /**
     * When this is set at resume time, the download is cancelled, its local file deleted and the
     * shared web server cleared, whatever the connection state.
     */
    protected AmbaFile mDownloadingPlayFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView, so the same adapter, with its edit mode and
        // checks, outlives view recreation; subclasses can supply another one through
        // getRecListAdapter.
        mListAdapter = getRecListAdapter();
        // Runs whenever the adapter refreshes. It uses mEmptyView, which onCreateView creates, so
        // the adapter must not refresh before the view exists. An empty list also ends edit mode,
        // since nothing is left to select.
        mListAdapter.setOnRefreshList(new RecListWifiAdapter.EmptyListListener() {
			@SuppressLint("NewApi")
			@Override
			public void onRefreshList(boolean isEmpty) {
				if (isEmpty) {
					mEmptyView.setVisibility(View.VISIBLE);
                    cancelEditMode();

				} else {
					mEmptyView.setVisibility(View.GONE);
				}
                updateUpperButtons();
			}
		});
        // Shared connection singleton; all device listing, download, delete and info calls go
        // through it.
        mAmbaConn = AmbaConnection.getInstance();
	}

    protected ListView mListView;
    protected ListDialog mItemMenuDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_rec_list, container, false);
        // Inflated with the container only for layout parameters, not attached; it is added to
        // listContainer below, over the list.
        mEmptyView = inflater.inflate(R.layout.view_empty_rec_list, container, false);

        tabAllButton = (Button) view.findViewById(R.id.tab_all);
        tabAllButton.setOnClickListener(this);

        tabFrontButton = (Button) view.findViewById(R.id.tab_front);
        tabFrontButton.setOnClickListener(this);

        tabRearButton = (Button) view.findViewById(R.id.tab_rear);
        tabRearButton.setOnClickListener(this);

        mAllSelectLayout = (RelativeLayout) view.findViewById(R.id.vg_all_select);
        mAllSelectCheckBox = (CheckBox) view.findViewById(R.id.chk_all_select);
        listContainer = (RelativeLayout) view.findViewById(R.id.lv_rec_list_container);

        mAllSelectCheckBox.setOnClickListener(checkBoxClickListener);
        // storageType comes from setType, which must run before the view is created for the list
        // to be usable.
        boolean isValid = storageType != null;
        Logger.w(logTag, "This RecordListFrag is for valid list? : " + isValid);

        mListAdapter.setItemMenuClickedListener(itemListener);
        if (isValid) {
            mListAdapter.setFilePrefix(getFilePrefix());
        }
        mListView = (ListView) view.findViewById(R.id.lv_rec_list);
        // The id check keeps clicks from any other adapter view out of handleListItemClick.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.v(logTag, "parent=" + parent.getId() + ", lv_rec_list=" + R.id.lv_rec_list);
                if (parent.getId() == R.id.lv_rec_list) {
                    handleListItemClick(position);
                }
            }
        });
        mListView.setOnItemLongClickListener(itemLongClickListener);
        mListView.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();

        mEnv = RuntimeEnv.getInstance(mActivity);

        // Only a typed list gets a title and the title-bar listener; an untyped one keeps the
        // empty view visible.
        if (isValid) {
            mTitlebar.setTitle(getTitleResId());
            mTitlebar.setListener(mTitlebarListener);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        listContainer.addView(mEmptyView);

        final Resources r = mActivity.getResources();
        mListLabelDownload = r.getString(R.string.common_download);
        if (getStorageType() != AmbaFile.Type.DrivingShock
                && getStorageType() != AmbaFile.Type.ParkingShock
                && getStorageType() != AmbaFile.Type.SOS)
            mListLabelInfo = r.getString(R.string.common_video_info);
        mListLabelExport = r.getString(R.string.video_export);
        mListLabelDelete = r.getString(R.string.common_delete);


        mActivity.applyTypefaceRecursive((ViewGroup) view);
        mListAdapter.setTypeface(mEnv.getTypeface());

        // Selects All and ends edit mode; the files themselves arrive later through requestList,
        // from onResume or onConnection.
        selectTab(tabAllIndex);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter lives as long as the fragment, so edit mode is ended here to keep a
        // recreated view from starting with checked rows and edit-mode title buttons.
        cancelEditMode();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Logger.v(logTag, "onPause");
        // Tells onResume that the fragment is coming back from the background rather than being
        // shown for the first time.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(logTag, "RecFrag Resumed");
        if (!paused) {
            // Only on a first resume are the title buttons reset to back, hidden and EDIT; after a
            // pause the existing buttons, such as the edit-mode ones, are kept.
            mTitlebar.setButtons(getTitleLeftButtonType(), TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.EDIT);
            mTitlebar.showBadgeButton(false);
        }
        mAmbaConn.setTimeoutMinutes(2);
        final Enums.AmbaConnectionState state = mAmbaConn.getConnectionState();
        Log.d(logTag, "AmbaConnectState = " + state);
        // Branches are checked in order: an interrupted download first, then a pending play
        // download, then a return from pause, and only otherwise a fresh list request.
        if (state == Enums.AmbaConnectionState.NotConnected && mDownloadingFile != null) {
            // connection dropped during a download: discard the partial file
            mAmbaConn.cancelDownload(null);
            String path = mDownloadingFile.getLocalFilename();
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mDownloadingFile = null;
            // The failure dialog's confirm button pops this fragment off the back stack.
            showDownloadFailDialog();
        } else if (mDownloadingPlayFile != null) {
            Logger.d(logTag, "Canceling progress dialog");
            mAmbaConn.cancelDownload(null);
            String path = mDownloadingPlayFile.getLocalFilename();
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
            mDownloadingPlayFile = null;
            SimpleWebServer.sharedServer().clear();
        } else if (paused) {
            paused = false;
            Log.d(logTag, "AmbaConnectState = " + state);
            MachLinkFragment topFragment = mActivity.getTopFragment();
            if (topFragment != null && !(topFragment instanceof DownloadsFrag)
                    && !(topFragment instanceof DrivingShocksFrag) && !(topFragment instanceof ParkingShocksFrag)
                    && !(topFragment instanceof SOSFrag) && (state == Enums.AmbaConnectionState.Disconnecting
                    || state == Enums.AmbaConnectionState.NotConnected)) {
                mActivity.getSupportFragmentManager().popBackStack();
            }
        } else {
            // First resume after creation: fetch the device list.
            requestList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.w(logTag, "onActivityResult(reqCode=" + requestCode + ", result=" + resultCode + ")");

        switch (requestCode) {
        // The external player returned: the shared web server is cleared and the download is
        // cancelled, and the list is reloaded only after the device answers the cancel.
        case MainActivity.REQUEST_EXTERNAL_PLAYER_CONNECTED:
            Logger.v(logTag, "External player exited with: " + resultCode);
            SimpleWebServer.sharedServer().clear();
            mAmbaConn.cancelDownload(new AmbaMessage.AmbaResponseBlock() {
                @Override
                public void onResponse(AmbaJsonMessage response) {
                    requestList();
                }
            });
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    };

	/*
	 * override AmbaConnectionListener methods
	 * 
	 */

    @Override
    public void onAmbaStateChanged() {
        // Only NotConnected is acted on; every other state falls through the switch unchanged.
        final Enums.AmbaConnectionState state = mAmbaConn.getConnectionState();
        Log.d(logTag, "AmbaConnectState = " + state);
        switch (state) {
        case NotConnected:
            hideFullProgress();
            // A download in progress is cancelled and its partial file removed before the failure
            // dialog, whose confirm leaves the screen; without a download the fragment leaves at
            // once.
            if (mDownloadingFile != null) {
                mAmbaConn.cancelDownload(null);
                String path = mDownloadingFile.getLocalFilename();
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
                mDownloadingFile = null;

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                showDownloadFailDialog();
            } else {
                mActivity.getSupportFragmentManager().popBackStack();
            }
            break;
        }
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification type) {
        // NO-OP
    }

    @Override
    public void onConnection() {
        // Called once the device connection is up; requestList still returns early unless the
        // state is Connected or ClientConnected and the connection is ready.
        requestList();
    }

    @Override
    public void onClick(View v) {
        // Falls back to the All tab for any other id, so the list is still reset.
        int selected = tabAllIndex;

        switch (v.getId()){
            case R.id.tab_all:
                selectTab(tabAllIndex);
                selected = tabAllIndex;
                break;
            case R.id.tab_front:
                selectTab(tabFrontIndex);
                selected = tabFrontIndex;
                break;
            case R.id.tab_rear:
                selectTab(tabRearIndex);
                selected = tabRearIndex;
                break;
        }
        // selectTab may have ended edit mode; the list is then refilled for the new tab (null when
        // nothing has been loaded yet) and scrolled to the top.
        mListAdapter.setFiles(getList(selected));
        mListView.setSelection(0);

    }

    /**
     * Turns a position in the flat file list into the number of date-header rows the adapter shows
     * up to that file. It walks the first count entries, adds one for each new day later than the
     * target's day, and stops at the first entry on the target's day; the starting 1 is the first
     * day's header. Example with days D3, D3, D2, D1, target on D1 and count 3: D3 gives 2, the
     * repeated D3 is skipped, and D2 gives 3, so the file at index 3 sits at adapter row 6.
     */
    private int countDatesBefore(int count, AmbaFile target, ArrayList<AmbaFile> list) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT0000"));

        // Days are taken in GMT and become yyyyMMdd numbers, so a later day compares greater.
        Long dateT = Long.parseLong(sdf.format(new Date(target.timeInMillis)));
        int dateCount = 1;

        String dateS = "";

        for (int i = 0; i < count; i++) {
            String nowDateS = sdf.format(new Date(list.get(i).timeInMillis));
            if (!TextUtils.equals(nowDateS, dateS)) {
                if (Long.parseLong(nowDateS) > dateT) {
                    dateCount++;
                    dateS = nowDateS;
                }
            }
            if (Long.parseLong(nowDateS) == dateT) {
                break;
            }
        }
        return dateCount;
    }

    /**
     * Returns null when nothing is loaded, mTotalList itself for the All tab, and a new filtered
     * list for Front or Rear; an unknown index, including the initial -1, gives an empty list.
     */
    public ArrayList<AmbaFile> getList(int selectedTab) {
        if (mTotalList == null || mTotalList.isEmpty()) {
            return null;
        }
        ArrayList<AmbaFile> list = new ArrayList<AmbaFile>();
        switch (selectedTab) {
            case tabAllIndex:
                list = mTotalList;
                break;
            case tabFrontIndex:
                for (AmbaFile file : mTotalList) {
                    if (file.channel == AmbaFile.Channel.Front) {
                        list.add(file);
                    }
                }
                break;
            case tabRearIndex:
                for (AmbaFile file : mTotalList) {
                    if (file.channel == AmbaFile.Channel.Rear) {
                        list.add(file);
                    }
                }
                break;
        }
        return list;
    }

    /**
	 * Delete targeted files from AmbaConn.
	 * 
	 */

	@SuppressLint("NewApi")
	private void deleteSelected() {
        // Collects the files to delete: the checked rows in edit mode, otherwise the single menu
        // item.
        prepareSelectedList();
        if (mSelectedList.size() > 0) {
            // Partners are searched in the full list rather than the current tab, looking only at
            // the two direct neighbours with an equal timeInMillis.
            ArrayList<AmbaFile> totalList = getList(tabAllIndex);

            // also select the neighbouring file recorded at the same time
            ArrayList<AmbaFile> partnerFiles = new ArrayList<AmbaFile>();
            // Partners go into partnerFiles, not mSelectedList, so files added here are never
            // searched for partners themselves.
            for (int i = 0; i < mSelectedList.size(); i++) {
                AmbaFile file = mSelectedList.get(i);

                // In the All tab in edit mode, a file whose same-time partner is also selected is
                // skipped, since both are already in the list.
                boolean isExclusive = true;
                if (currentTab == tabAllIndex && mListAdapter.isEditMode()) {
                    for (int j = 0; j < mSelectedList.size(); j++) {
                        if ((i != j) && mSelectedList.get(j).timeInMillis == file.timeInMillis) {
                            isExclusive = false;
                            break;
                        }
                    }
                }
                int indexInTotalList = -1;
                if (isExclusive) {
                    // indexOf compares with AmbaFile.equals; a file that is not found gives -1,
                    // which the first neighbour test rejects.
                    indexInTotalList = totalList.indexOf(file);
                    AmbaFile fileInTotalList = null;
                    // The previous neighbour is tried first; when it matches, the next neighbour
                    // is not checked.
                    if (indexInTotalList > 0) {
                        fileInTotalList = totalList.get(indexInTotalList - 1);
                        if (fileInTotalList.timeInMillis == file.timeInMillis) {
                            partnerFiles.add(fileInTotalList);
                            // Outside All-tab edit mode the partner is only added to the delete
                            // list; its row is not shown as checked.
                            if (currentTab != tabAllIndex || !mListAdapter.isEditMode()) {
                                continue;
                            }

                            // In All-tab edit mode the partner's row is also marked checked. Its
                            // adapter position is its flat index plus the header rows up to it:
                            // for a flat list F@t, R@t with R selected, the partner index is 0 and
                            // countDatesBefore gives 1, so row 1, just after the first header, is
                            // checked.
                            int indexInAdapter = indexInTotalList - 1;
                            int dateCount = countDatesBefore(indexInTotalList, fileInTotalList, totalList);

                            mListAdapter.getItem(indexInAdapter + dateCount).mItem.selected = true;

                            continue;
                        }
                    }

                    // Then the following neighbour is tried, if the file is not last in the full
                    // list.
                    if ((indexInTotalList < (totalList.size() - 1))) {
                        fileInTotalList = totalList.get(indexInTotalList + 1);
                        if (fileInTotalList.timeInMillis == file.timeInMillis) {
                            partnerFiles.add(fileInTotalList);
                            if (currentTab != tabAllIndex || !mListAdapter.isEditMode()) {
                                continue;
                            }
                            int indexInAdapter = indexInTotalList + 1;
                            int dateCount = countDatesBefore(indexInTotalList, fileInTotalList, totalList);

                            mListAdapter.getItem(indexInAdapter + dateCount).mItem.selected = true;
                        }
                    }
                }
            }
            // Partners are appended only after the loop, so they are never searched for partners
            // themselves, and the view and the all-select box are refreshed once.
            if (partnerFiles.size() > 0) {
                mSelectedList.addAll(partnerFiles);
                mListAdapter.notifyDataSetChanged();
                mAllSelectCheckBox.setChecked(mListAdapter.isAllSelect());
            }
        }
        // Same object as mSelectedList, not a copy, so delete progress removing from mSelectedList
        // and the cancel path clearing it both change this list.
        final ArrayList<AmbaFile> targetList = mSelectedList;
        // The count is fixed here, partners included, and is used for the confirm text and the
        // progress maximum.
        final int count = targetList.size();

        String message = String.format(
                getResources().getString(R.string.format_confirm_delete),
                count);

        showConfirmDialog(R.string.common_delete, message, R.string.common_delete, new Runnable() {
			@Override
			public void run() {
				// Cancel stops the device delete and reloads the list, so the list shows what was
				// actually removed.
				showProgressDialog(ProgressDialog.ProgressType.PROGRESS, R.string.common_delete, new Runnable() {
					@Override
					public void run() {
						RecordListFrag.this.doCancelDeletingFiles();
                        requestList();
					}
				});
				mProgressDialog.getPercentProgress().setMax(count);
				mProgressDialog.show();
				mbCanceled = false;

				AmbaFileListener fileListener = new AmbaFileListener() {
					@Override
					public void onFileProgress(AmbaFile file, int index, int total) {
						Logger.v(logTag, "Delete file progress: " + index + "/" + total + " file: "
								+ file);
						// A null file ends progress handling here: the list is reloaded and the
						// buttons are refreshed.
						if (file == null) {
                            requestList();
                            updateUpperButtons();
							return;
						}
						updateFileProgress(index, total, R.string.format_progress_delete, true);
						mSelectedList.remove(file);
						Logger.v(logTag, "Now mSelectedList has " + mSelectedList.size() + " element(s)");
						// index equal to total marks the last file: the dialog closes, a toast
						// confirms and the list reloads.
						if (index == total) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
                            String msg = getResources().getString(R.string.format_complete_delete);
                            Util.showToast(mActivity, msg);
                            RecordListFrag.this.requestList();
						}
					}
				};

				doDeleteFiles(fileListener, targetList);
			}
		});
	}

	/**
	 * Download targeted files to local storage path.
	 * 
	 */

    private void downloadSelected(final int requestId) {
        // requestId picks the path: 1 downloads device files through AmbaConnection, and 2
        // downloads server records through FirmwareManager after onListCompleted's quota check.
        // The same id decides what the progress dialog's cancel stops.
        prepareSelectedList();
        final FirmwareManager firmwareInstance = FirmwareManager.getInstance();
        final ArrayList<AmbaFile> targetList = mSelectedList;
        final int count = targetList.size();

        String message = String.format(
                getResources().getString(R.string.format_confirm_download),
                count);

        showConfirmDialog(R.string.common_download, message, R.string.common_download,
                new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(ProgressDialog.ProgressType.PROGRESS, R.string.common_download, new Runnable() {
                            @Override
                            public void run() {
                                if (requestId == 1) {
                                    mAmbaConn.cancelDownload(null);
                                } else if (requestId == 2) {
                                    firmwareInstance.cancelDownloading();
                                    mDownloadingFile = null;
                                }
                            }
                        });
                        mProgressDialog.setProgressText("", "");
                        mProgressDialog.show();
                        mbCanceled = false;

                        if (requestId == 1) {
                            // Device path: byte progress fills the bar, each finished file is sent
                            // to the media scanner, and index equal to total ends the batch.
                            AmbaConnection.getInstance().downloadFiles(targetList, new AmbaDownloadListener() {

                                @Override
                                public void onBytesProgress(int readBytes, int total) {
                                    updateDownloadProgress(readBytes, total);
                                }

                                @Override
                                public void onDownloadError(Enums.AmbaDownloadError error) {
                                    mDownloadingFile = null;
                                    // Only insufficient memory gets a dialog here; for other
                                    // errors only mDownloadingFile is cleared and the progress
                                    // dialog stays up.
                                    if (error == Enums.AmbaDownloadError.InsufficientMemory) {
                                        mSelectedList.clear();
                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }
                                        MessageDialog dialog = MessageDialog.makeConfirmDialog(mActivity, R.string.common_download, R.string.msg_freespace_info_1, null);
                                        dialog.setSubCenterText(R.string.msg_freespace_info_2);
                                        dialog.show();
                                    }
                                }

                                @Override
                                public void onFileProgress(AmbaFile file, int index, int total) {
                                    if (file == null) {
                                        Logger.e(logTag, "File is null on Download/onFileProgress?");
                                        return;
                                    }

                                    mDownloadingFile = file;

                                    final String path = file.getLocalFilename();
                                    Logger.v("====== path", path);

                                    mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                                    updateFileProgress(index, total, R.string.format_progress_download_new, true);
                                    if (index == total) {
                                        if (mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                        }
                                        // isAdded guards getResources and the list reload when the
                                        // fragment was detached while the download ran.
                                        if (isAdded()) {
                                            updateUpperButtons();

                                            String msg = getResources().getString(R.string.msg_complete_download);
                                            Util.showToast(mActivity, msg);
                                            requestList();
                                        } else {
                                            Logger.w(logTag, "Fragment is not added. Just finishing.");
                                        }

                                        mDownloadingFile = null;
                                    }
                                }
                            });
                        }else if (requestId == 2) {
                            // new Handler() binds to the looper of the thread running the confirm
                            // action, and is handed to FirmwareManager with the file list.
                            Handler handler = new Handler();
                            firmwareInstance.startDownload(handler,
                                    mActivity,
                                    targetList,
                                    new FirmwareManager.DownloadListener() {
                                        @Override
                                        public void onResult(FirmwareManager.DownloadResult result, String filePath) {
                                            if (mProgressDialog != null) {
                                                mProgressDialog.dismiss();
                                            }
                                            showServerDownloadResult(result);
                                            mDownloadingFile = null;
                                            // This is cleared after showServerDownloadResult has
                                            // sent the last count request, so that count's
                                            // response does not start another quota check.
                                            hasNextDownload = false;
                                        }
                                        @Override
                                        public void onProgress(int downloaded, int total) {
                                            // The file counter comes from FirmwareManager's own
                                            // index, and the bar from the byte counts.
                                            updateFileProgress(firmwareInstance.downloadContext.getIndex()
                                                    , targetList.size()
                                                    , R.string.format_progress_download_new
                                                    , true);
                                            updateDownloadProgress(downloaded, total);
                                        }
                                        @Override
                                        public void onNextDownloadReady(FirmwareManager manager, int curIndex) {
                                            // curIndex is taken as the one-based number of the
                                            // file just finished: record curIndex-1 is counted,
                                            // and hasNextDownload stays true until curIndex
                                            // reaches the selection size. With three files,
                                            // curIndex 1 and 2 keep it true and 3 clears it. Any
                                            // exception, such as an index outside the list, is
                                            // printed and the chain stops here.
                                            try {
                                                if (mSelectedList.size() == curIndex) {
                                                    hasNextDownload = false;
                                                } else {
                                                    hasNextDownload = true;
                                                }
                                                mSelectedItem = mSelectedList.get(curIndex - 1);
                                                requestCountDownloadRecord(blackboxUuid, mSelectedItem.recordId);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                );
                        }
                    }
                });
    }

    /**
     * The bar's maximum is reset to the byte total on every call, replacing any file-count
     * maximum; the text is in whole KB by integer division, so 1536000 of 3072000 bytes shows
     * 1500KB and /3000KB.
     */
    private void updateDownloadProgress(int readBytes, int total) {
        if (mProgressDialog == null) {
            Logger.w(logTag, "ProgressDialog is null on updateDownlaodProgress ("
                    + readBytes + "/" + total + ")");
            return;
        }
        try {
            int progressK = readBytes / 1024;
            int totalK = total / 1024;
            ProgressBar progress = mProgressDialog.getPercentProgress();
            progress.setMax(total);
            progress.setProgress(readBytes);
            mProgressDialog.setProgressText("" + progressK + "KB", "/" + totalK + "KB");
        } catch (Exception e) {
            Logger.w(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * Writes the main text and the n/total counter. Any msgId except str_progress_download_new is
     * a format taking progressIndex+1 and total, so index 0 of 3 reads 1 and /3, while the bar is
     * set to the raw index. With setProgressText false the counter is blank and the bar goes to 0.
     */
    private void updateFileProgress(int progressIndex, int total, int msgId, boolean setProgressText) {
        if (mProgressDialog == null) {
            Logger.w(logTag, "ProgressDialog is null on updateFileProgress ("
                    + progressIndex + "/" + total + ")");
            return;
        }
        try {
            String mainMsg = "";

            if(msgId == R.string.str_progress_download_new) {
                mainMsg = getResources().getString(R.string.str_progress_download_new);
            }else {
                mainMsg = String.format(getResources().getString(msgId),
                        progressIndex + 1,
                        total);
            }
            mProgressDialog.setMainText(mainMsg);

            String text1 = "";
            String text2 = "";
            if (setProgressText) {
                text1 = String.valueOf(progressIndex + 1);
                text2 = String.format("/%d", total);
            } else {
                progressIndex = 0;
            }
            mProgressDialog.getPercentProgress().setProgress(progressIndex);
            mProgressDialog.setProgressText(text1, text2);
        } catch (Exception e) {
            Logger.w(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * Button 1 only closes the dialog; button 2 runs onConfirm.
     */
    private void showConfirmDialog(int titleResId, String mainText, int taskTitleResId, final Runnable onConfirm) {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(titleResId);
        dialog.setMainText(mainText);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, taskTitleResId);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                switch (button) {
                    case BUTTON_2:
                        onConfirm.run();
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Each call builds a fresh dialog and points mSelectedItem at the tapped file, which every
     * action chosen from the dialog then works on.
     */
    private void showItemMenu(AmbaFile item) {
        mItemMenuDialog = new ListDialog(mActivity);
        mItemMenuDialog.setCheckType(PopupListAdapter.CheckType.NONE);
        mItemMenuDialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        mItemMenuDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);

        mSelectedItem = item;

        // A file already on the phone offers Export in place of Download.
        fillListItems(mSelectedItem.downloaded);

        ListDialog.ListDialogListener dialogListener = new ListDialog.ListDialogListener() {
            @Override
            public void onSubmit(String... params) {

            }

            @Override
            public void onItemClicked(String item, Dialog dialog) {
                mAmbaConn.getConnectionState();
                if (item != null) {
                    if (item.equals(mListLabelDownload)) {

                        // Server-side types first check the monthly download quota; the download
                        // itself starts from onListCompleted.
                        if (getStorageType() == AmbaFile.Type.DrivingShock
                                || getStorageType() == AmbaFile.Type.ParkingShock
                                || getStorageType() == AmbaFile.Type.SOS) {
                            requestCheckRecordPlay(blackboxUuid);
                        } else {
                            downloadSelected(1);
                        }
                    } else if (item.equals(mListLabelExport)) {
                        exportSelected();
                    } else if (item.equals(mListLabelInfo)) {
                        requestVideoInfo();
                    } else if (item.equals(mListLabelDelete)) {

                        // Server-side records are deleted through a server request, and device
                        // files through the connection.
                        if (getStorageType() == AmbaFile.Type.DrivingShock
                                || getStorageType() == AmbaFile.Type.ParkingShock
                                || getStorageType() == AmbaFile.Type.SOS) {
                            deleteRecordsFromServer();
                        } else {
                            deleteSelected();
                        }

                    }
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        mItemMenuDialog.setListener(dialogListener);
        mItemMenuDialog.show();

    }

	/**
	 * Builds six lines: date, name, type, size, duration and resolution. Size is shown in bytes
	 * below 2048, then in KB, then in MB above one MB, rounded with %.0f: 3000000 bytes is about
	 * 2929.7 KB, or 2.86 MB, shown as 3 MB. Duration in seconds becomes hh:mm:ss, so 3725 becomes
	 * 01:02:05; zero or a negative value stays 0:00:00.
	 */
	private void showVideoInfo(AmbaFile item, AmbaFile.FileInfo info) {

        long size = info.size;
        String sizeString;

        if (size / 1024 > 1) {
            
            float sizeKB = (float)size / 1024;
            float sizeMB = sizeKB / 1024;
            if (sizeMB > 1) {
                sizeString = String.format("%.0f MB", sizeMB);
            } else {
                sizeString = String.format("%.0f KB", sizeKB);
            }
        } else {
            sizeString = String.format("%d Bytes", size);
        }

        String type = mActivity.getResources().getString(item.type.getStringResourceId());
                
        String durationString = "0:00:00";
        int duration = info.duration;
        if (duration > 0) {
            durationString = String.format("%02d:%02d:%02d", 
                    duration / 3600, duration / 60 % 60, duration % 60);
        }
        
        String filename = info.filename;
        // An empty name from the device falls back to the list entry's file field.
        if(filename.isEmpty()){
        	filename = item.file;
        }

        String infoString = new StringBuffer().append(info.date).append("\n")
                .append(filename).append("\n")
                .append(type).append("\n")
                .append(sizeString).append("\n")
                .append(durationString).append("\n")
                .append(info.resolution).toString();

        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.common_video_info);
        dialog.setSubLeftText(infoString);
        dialog.setSubLeftTextLineSpacing(getResources().getDimensionPixelSize(R.dimen.y18));
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.show();

	}

	/**
	 * Overridable hooks for the delete path; the base versions go to the device connection.
	 */
	protected void doCancelDeletingFiles() {
		mAmbaConn.cancelDeletingFiles();
	}

	protected void doDeleteFiles(AmbaFileListener listener, ArrayList<AmbaFile> list) {
		mAmbaConn.deleteFiles(list, listener);
	}

	/**
	 * Header rows are ignored. In edit mode a tap toggles the check and syncs the all-select box.
	 * Otherwise the tap plays the file, except that on the F200-family models a device file not
	 * yet on the phone is downloaded first and played when done.
	 */
	protected void handleListItemClick(int position) {
		ListItem item = mListAdapter.getItem(position);
		if (item.mType != RecListBaseAdapter.ItemType.RECORD_ITEM) {
			return;
		}

		if (mListAdapter.isEditMode()) {
			mListAdapter.toggleItemCheck(item);
			boolean isAllSelect = mListAdapter.isAllSelect();
			mAllSelectCheckBox.setChecked(isAllSelect);
			updateUpperButtons();
		} else {

            Enums.AmbaModel modelId = mAmbaConn.getModelId();
            if ((isF200()) || modelId == Enums.AmbaModel.FA200 || modelId == Enums.AmbaModel.DVR_F200
                    || modelId == Enums.AmbaModel.DC_M1_FG) {
                if (!(storageType == AmbaFile.Type.DrivingShock || storageType == AmbaFile.Type.ParkingShock || storageType == AmbaFile.Type.SOS) && !item.mItem.downloaded) {
                    startDownload(item.mItem , position);
                    return;
                }
            }
            playItemAt(position);
        }
    }

    /**
     * Single-file download-then-play used by taps. With edit mode off, prepareSelectedList makes a
     * one-element list of item; the counter uses a total of 1 and the fixed download text, and
     * cancel only stops the device transfer.
     */
    private void startDownload(AmbaFile item , final int position) {

        mSelectedItem = item;

        prepareSelectedList();
        final ArrayList<AmbaFile> targetList = mSelectedList;
        showProgressDialog(ProgressDialog.ProgressType.PROGRESS, R.string.common_download, new Runnable() {
            @Override
            public void run() {
                mAmbaConn.cancelDownload(null);
            }
        });
        mProgressDialog.setProgressText("", "");
        mProgressDialog.show();
        mbCanceled = false;

        AmbaConnection.getInstance().downloadFiles(targetList, new AmbaDownloadListener() {

            @Override
            public void onBytesProgress(int readBytes, int total) {
                updateDownloadProgress(readBytes, total);
            }

            @Override
            public void onDownloadError(Enums.AmbaDownloadError error) {
                mDownloadingFile = null;
                if (error == Enums.AmbaDownloadError.InsufficientMemory) {
                    mSelectedList.clear();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    MessageDialog dialog = MessageDialog.makeConfirmDialog(mActivity, R.string.common_download, R.string.msg_freespace_info_1, null);
                    dialog.setSubCenterText(R.string.msg_freespace_info_2);
                    dialog.show();
                }
            }

            @Override
            public void onFileProgress(AmbaFile file, int index, int total) {
                if (file == null) {
                    Logger.e(logTag, "File is null on Download/onFileProgress?");
                    return;
                }

                mDownloadingFile = file;

                final String path = file.getLocalFilename();
                mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                updateFileProgress(index, 1, R.string.str_progress_download_new, true);
                if (index == total) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if (isAdded()) {
                        updateUpperButtons();
                        requestList();
                        String msg = getResources().getString(R.string.msg_complete_download);
                        Util.showToast(mActivity, msg);

                        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

                        playItemAt(position);

                    } else {
                        Logger.w(logTag, "Fragment is not added. Just finishing.");
                    }

                    mDownloadingFile = null;
                }
            }
        });
    }

    protected boolean isPlayableItem(AmbaFile file) {
        return false;
    }

	/**
	 * Title-bar buttons: left cancels edit mode or goes back; right-left is COPY (download) or
	 * EXPORT; right-right is EDIT or TRASH (delete). Server-side types send COPY to the quota
	 * check and TRASH to the server delete. Other indices go to the shared title listener.
	 */
	protected TitleBarFrag.TitlebarListener mTitlebarListener = new TitleBarFrag.TitlebarListener() {
		@Override
		@SuppressLint("NewApi")
		public void onButton(TitleBarFrag.ButtonIndex index, TitleBarFrag.ButtonType button) {
			if (index == TitleBarFrag.ButtonIndex.LEFT) {
                if (button == TitleBarFrag.ButtonType.CANCEL) {
                    cancelEditMode();
                } else if (button == TitleBarFrag.ButtonType.BACK) {
                    mActivity.getSupportFragmentManager().popBackStack();
                }
            } else if (index == TitleBarFrag.ButtonIndex.RIGHT_LEFT) {
				if (button == TitleBarFrag.ButtonType.COPY) {
                    if (getStorageType() == AmbaFile.Type.DrivingShock
                            || getStorageType() == AmbaFile.Type.ParkingShock
                            || getStorageType() == AmbaFile.Type.SOS) {

                        requestCheckRecordPlay(blackboxUuid);
                    } else {
                        downloadSelected(1);
                    }
                } else if (button == TitleBarFrag.ButtonType.EXPORT) {
                    exportSelected();
				}
			} else if (index == TitleBarFrag.ButtonIndex.RIGHT_RIGHT) {
				if (button == TitleBarFrag.ButtonType.EDIT) {
                    // Entering edit mode shows the all-select row, redraws the rows with
                    // checkboxes and swaps the title buttons to cancel, copy and trash.
                    mAllSelectLayout.setVisibility(View.VISIBLE);
					mListAdapter.setEditMode(true);
					mListAdapter.notifyDataSetChanged();
					changeTitleButtons();
					updateUpperButtons();
				} else if (button == TitleBarFrag.ButtonType.TRASH) {
					if (getStorageType() == AmbaFile.Type.DrivingShock
                            || getStorageType() == AmbaFile.Type.ParkingShock
                            || getStorageType() == AmbaFile.Type.SOS) {
                        deleteRecordsFromServer();
                    } else {
                        deleteSelected();
                    }
                }
			} else {
				mCommonTitleListener.onButton(index, button);
			}

		}
	};

	/**
	 * Ends edit mode and resets the title, the buttons and every check. When not in edit mode and
	 * the list is empty, the right-right button is re-enabled instead.
	 */
	protected void cancelEditMode() {
		if (mListAdapter != null && mListAdapter.isEditMode()) {
            mAllSelectLayout.setVisibility(View.GONE);
            mListAdapter.setEditMode(false);
			mListAdapter.notifyDataSetChanged();
			mTitlebar.setTitle(getTitleResId());
            mTitlebar.setButtons(getTitleLeftButtonType(), TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.EDIT);
            mListAdapter.setAllCheckList(false);
            mAllSelectCheckBox.setChecked(false);
            updateUpperButtons();

		} else if (mListAdapter != null && mListAdapter.getCount() <= 0) {
			mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(true);
        }
    }

    protected void changeTitleButtons() {
        mTitlebar.setButtons(TitleBarFrag.ButtonType.CANCEL, TitleBarFrag.ButtonType.COPY, TitleBarFrag.ButtonType.TRASH);
    }

    /**
     * In edit mode both right buttons follow whether anything is checked; outside it only the
     * right-right button is changed, enabled when the adapter has rows.
     */
    protected void updateUpperButtons() {
        boolean enabled;
        if (mListAdapter.isEditMode()) {
            List<AmbaFile> selectedFiles = mListAdapter.getCheckedList();
            Logger.d(logTag, "List size is " + selectedFiles.size());
            enabled = selectedFiles.size() > 0;

            mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_LEFT).setEnabled(enabled);

        } else {
            enabled = mListAdapter.getCount() > 0;
        }

        mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(enabled);
    }

	protected String getRemoteRootPath() {
		return "/tmp/fuse_d";
	}

    /**
     * Entry order: Export or Download, then info, then delete.
     */
    protected void fillListItems(Boolean isLocalFile) {

        PopupListAdapter.PopupListItem item;
        if (isLocalFile)
            item = new PopupListAdapter.PopupListItem(mListLabelExport);
        else
            item = new PopupListAdapter.PopupListItem(mListLabelDownload);
        mItemMenuDialog.addListItem(item);
        item = new PopupListAdapter.PopupListItem(mListLabelInfo);
        mItemMenuDialog.addListItem(item);
        item = new PopupListAdapter.PopupListItem(mListLabelDelete);
        mAmbaConn.getConnectionState();
        mItemMenuDialog.addListItem(item);
    }

    /**
     * The all-select box checks or unchecks every row in the adapter.
     */
    private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mAllSelectCheckBox) {
                boolean isChecked = mAllSelectCheckBox.isChecked();

                mListAdapter.setAllCheckList(isChecked);
                updateUpperButtons();
            }
        }
    };

	/**
	 * Asks once, then hands each file's name and local path to ExportFile, one by one, on the
	 * calling thread. String.format with no arguments only processes the format escapes in the
	 * message.
	 */
	private void exportSelected() {
        prepareSelectedList();
        final ArrayList<AmbaFile> targetList = mSelectedList;

        String message;
        message = String.format(
                getResources().getString(R.string.export_files_to_album)
        );

        showConfirmDialog(R.string.video_export, message, R.string.video_export, new Runnable() {
            @Override
            public void run() {
                ExportFile exporter = ExportFile.getInstance();
                for (int i = 0; i < targetList.size(); i++) {
                    exporter.moveToFile(getContext(), targetList.get(i).file, targetList.get(i).getLocalFilename());
                }
                // The export runs even if the fragment was detached in the meantime; only the UI
                // reset and the toast need it attached.
                if (isAdded()) {
                    if (mListAdapter.isEditMode()) {
                        mListAdapter.setAllCheckList(false);
                        mAllSelectCheckBox.setChecked(false);
                        updateUpperButtons();
                    }
                    Util.showToast(DashcamApplication.getContext(), getString(R.string.toast_export_complete));
                } else {
                    Logger.w(logTag, "Fragment is not added. Just finishing.");
                }
            }
        });
    }

    protected int getTitleResId() {
        return titleResId;
    }

    protected AmbaFile.Type getStorageType() {
        return storageType;
    }

	private boolean isF200() {
		Enums.AmbaModel modelId = mAmbaConn.getModelId();
		return modelId == Enums.AmbaModel.F200;
	}

	/**
	 * Needs a non-null storageType; onCreateView calls it only for a typed list.
	 */
	protected String getFilePrefix() {
		return storageType.getPrefix();
	}

    protected TitleBarFrag.ButtonType getTitleLeftButtonType() {
        if (storageType == AmbaFile.Type.DualSave) {
            return TitleBarFrag.ButtonType.BACK;
        }
        return TitleBarFrag.ButtonType.BACK;
    }

    /**
     * Returns silently unless the device is Connected or ClientConnected and ready. The checkbox
     * and button reset at the end runs immediately, before the file list arrives.
     */
    protected void requestList() {

        final Enums.AmbaConnectionState connState = mAmbaConn.getConnectionState();
        if (connState != Enums.AmbaConnectionState.Connected &&
                connState != Enums.AmbaConnectionState.ClientConnected) {
            Logger.w(logTag, "State is not Connected on requestList(): " + connState);
            return;
        }

        if (!mAmbaConn.isReady()) {
            return;
        }

        showFullProgress();

        mAmbaConn.getFileList(getStorageType(), new AmbaFile.FileResultBlock() {
            @Override
            public void onFileResult(int error, ArrayList<AmbaFile> fileList) {
                hideFullProgress();
                // Each file is stamped with this list's type, which the info dialog later reads
                // for its type line.
                for (AmbaFile ambaFile : fileList) {
                    ambaFile.type = storageType;
                    Logger.v(logTag, "list:" + ambaFile);
                }

                // The adapter's sorted order becomes mTotalList, whose neighbours the partner
                // search and the header counting rely on.
                mTotalList = mListAdapter.sortList(fileList);

                // Filtered for the current tab, so the active tab survives a reload.
                mListAdapter.setFiles(getList(currentTab));
            }
        });

        mAllSelectCheckBox.setChecked(false);
        updateUpperButtons();

    }

    protected void requestVideoInfo() {
        showFullProgress();
        // The item is captured now, so the dialog describes the file that was asked about even if
        // mSelectedItem changes before the answer arrives.
        final AmbaFile selected = mSelectedItem;
        mAmbaConn.getFileInfo(mSelectedItem, new AmbaFile.FileInfoBlock() {
            @Override
            public void onFileInfo(AmbaFile.FileInfo info) {
                hideFullProgress();
                showVideoInfo(selected, info);
            }
        });
    }

    /**
     * Factory called from onCreate, so getActivity must already be set at that point.
     */
    protected RecListWifiAdapter getRecListAdapter() {
        return new RecListWifiAdapter(getActivity());
    }

	/**
	 * Local directory for downloaded videos; playVideo appends the file name to it.
	 */
	protected String getSavePath() {
		return AmbaFile.getVideoDir();
	}

	/**
	 * Adapter callbacks: a check change sets the all-select box to that item's new state and
	 * refreshes the buttons, and the row's menu icon opens the item menu.
	 */
	private RecListBaseAdapter.ItemListener itemListener = new RecListBaseAdapter.ItemListener() {
		@Override
		public void onItemCheckChanged(AmbaFile item, boolean checked) {
			mAllSelectCheckBox.setChecked(checked);
			updateUpperButtons();
		}

		@Override
		public void onItemMenuClicked(AmbaFile item) {
            showItemMenu(item);
        }
    };

	/**
	 * Returning true consumes the long press, so no regular item click follows it; in edit mode,
	 * on a header or with no item, it returns false.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (mListAdapter.isEditMode()) {
                Logger.d(logTag, "Long click while edit mode");
                return false;
            }
            if (mListAdapter.getItem(position).mType != RecListBaseAdapter.ItemType.RECORD_ITEM) {
                return false;
            }
            AmbaFile item = mListAdapter.getItem(position).mItem;
            if (item != null) {
                showItemMenu(item);
                return true;
            }
            return false;
        }
    };

    /**
     * Must run before the view is created. Maps the type to its title string; types not listed
     * keep 0. A null type throws at the switch.
     */
    public void setType(AmbaFile.Type type) {

        int resId = 0;
        storageType = type;

        switch (storageType) {
        case Contiuous:
            resId = R.string.menu_drive_rec;
            break;
        case Event:
            resId = R.string.menu_drive_event;
            break;
        case Park:
            resId = R.string.menu_parking_event;
            break;
        case Motion:
            resId = R.string.menu_parking_motion;
            break;
        case Manual:
            resId = R.string.menu_manual_rec;
            break;
        case TimeLapse:
            resId = R.string.menu_parking_video;
            break;
        case DualSave:
            resId = R.string.menu_dualsave_manage;
            break;
        case Download:
            resId = R.string.menu_downloads;
            break;
        case DrivingShock:
            resId = R.string.str_driving_shock_video;
            break;
        case ParkingShock:
            resId = R.string.str_parking_shock_video;
            break;
        case SOS:
            resId = R.string.menu_sos_video;
            break;
        case SosRec:
            resId = R.string.menu_sos;
            break;
        }

        titleResId = resId;
    }

    /**
     * The quota-check and count requests return without sending when this is null or empty.
     */
    public void setBlackboxUUID(String uuid) {
        this.blackboxUuid = uuid;
    }

    @Override
    public String toString() {
        // For an Event list this gives RecordListFrag.Event.
        return this.getClass().getSimpleName() + "." + storageType;
    }

    /**
     * Handles the two server replies of the download chain. Each counts as success only when the
     * header's resultCd is 000; any other code is shown in a toast.
     */
    @Override
	public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        if (worker instanceof CheckRecordPlayWorker) {

            CheckRecordPlayWorker rcpWorker = (CheckRecordPlayWorker) worker;
            EntryBase bodyEntry = rcpWorker.getBodyInfo();
            String resultCdS = rcpWorker.getHeaderInfo().get(0).getValue("resultCd");
            if (TextUtils.equals(resultCdS, "000")) {
                String useDownNum = "";
                String limitDownNum = "";
                try {

                    // Both counts must be present; when either is empty the method returns with
                    // nothing shown and nothing started.
                    useDownNum = bodyEntry.getValue("useDownNum");
                    limitDownNum = bodyEntry.getValue("limitDownNum");

                    if (TextUtils.isEmpty(useDownNum) || TextUtils.isEmpty(limitDownNum)) {
                        return;
                    }

                    int useNum = Integer.parseInt(useDownNum);
                    int limitNum = Integer.parseInt(limitDownNum);

                    // a limit of 0 means unlimited downloads
                    if (limitNum == 0 || useNum < limitNum) {
                        // Within a batch, FirmwareManager continues with its next file; otherwise
                        // this was the first check, and the confirm-and-download flow starts. With
                        // a limit of 30, 29 used proceeds and 30 used shows the limit dialog.
                        if (hasNextDownload) {
                            FirmwareManager.getInstance().startNextDownload();
                        } else {
                            downloadSelected(2);
                        }
                    } else {
                        // Over the limit: the dialog shows the limit, and any running batch is
                        // stopped by closing the progress dialog and clearing mDownloadingFile and
                        // hasNextDownload.
                        showMonthlyLimitDialog(limitNum);
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        mDownloadingFile = null;
                        hasNextDownload = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCdS + "]");
            }
        } else if (worker instanceof CountDownloadRecordWorker) {
            CountDownloadRecordWorker cdrWorker = (CountDownloadRecordWorker) worker;
            String resultCdS = cdrWorker.getHeaderInfo().get(0).getValue("resultCd");
            if (TextUtils.equals(resultCdS, "000")) {
                // A successful count continues the batch with a fresh quota check; when
                // hasNextDownload is false the chain ends here.
                if (hasNextDownload) {
                    requestCheckRecordPlay(blackboxUuid);
                }
            } else {
                // A failed count ends the batch.
                hasNextDownload = false;
                Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCdS + "]");
            }
        }

    }

    /**
     * Single-button dialog whose sub text formats the monthly limit into a string resource.
     */
    private void showMonthlyLimitDialog(int limitNum) {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.information);
        dialog.setMainText(R.string.str_usage_limit_month);
        dialog.setSubCenterText(String.format(getString(R.string.str_cloud_video_down_month), limitNum));
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                switch (button) {
                    case BUTTON_1:
                        dialog.cancel();
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Both callers reach it after the device connection dropped during a download, and confirming
     * leaves the screen.
     */
    private void showDownloadFailDialog() {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.common_download);
        dialog.setMainText(getResources().getString(R.string.format_download_fail));
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                switch (button) {
                    case BUTTON_2:
                        mActivity.getSupportFragmentManager().popBackStack();
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Sends one delete request for all selected server records, each as a map of recordId and a
     * recordMode code chosen from this list's type.
     */
    private void deleteRecordsFromServer() {
        showFullProgress();
        prepareSelectedList();
        final ArrayList<AmbaFile> targetList = mSelectedList;

        ArrayList<HashMap<String, String>> recordIdList = new ArrayList<>();
        HashMap<String, String> recordIdItem = null;
        for (int i = 0; i < targetList.size(); i++) {
            recordIdItem = new HashMap<>();
            String recordId = targetList.get(i).recordId;
            recordIdItem.put("recordId", recordId);
            if (getStorageType() == AmbaFile.Type.DrivingShock) {
                // This method is reached only for those three types, so every entry gets a mode.
                recordIdItem.put("recordMode", DRIVING_SHOCK_TYPE);
            } else if (getStorageType() == AmbaFile.Type.ParkingShock) {
                recordIdItem.put("recordMode", PARKING_SHOCK_TYPE);
            } else if (getStorageType() == AmbaFile.Type.SOS) {
                recordIdItem.put("recordMode", SOS_TYPE);
            }
            recordIdList.add(recordIdItem);
        }
        requestDeleteRecordList(recordIdList);
    }
    
    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * recordMode codes sent for each server-side list type.
     */
    protected static final String PARKING_SHOCK_TYPE = "02";
    protected static final String DRIVING_SHOCK_TYPE = "01";
    protected static final String SOS_TYPE = "03";
    /**
     * Created when the fragment is constructed, on that thread's looper, and passed to every
     * server request.
     */
    private Handler handler = new Handler();
    /**
     * Device id for the quota-check and count requests, set through setBlackboxUUID.
     */
    String blackboxUuid;

    /**
     * The body is {"uuid": uuid}, and the reply is delivered to this fragment's
     * IContentListListener methods.
     */
    private void requestCheckRecordPlay(String uuid) {
        if (TextUtils.isEmpty(uuid))
            return;
        String checkPlayUrl = String.format(
                getResources().getString(R.string.request_check_record_play_get),
                RequestHelper.getServerUrl());
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("uuid", uuid);
        String requestBody = JsonUtil.mapToJsonString(requestMap);
        RequestHelper.requestSgw("record.checkRecordPlay", checkPlayUrl, requestBody, this, null, handler);
    }

    /**
     * Both ids are needed; the body carries uuid and recordId.
     */
    private void requestCountDownloadRecord(String uuid, String recordId) {
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(recordId))
            return;

        String countDownUrl = String.format(
                getResources().getString(R.string.request_count_download_record_get),
                RequestHelper.getServerUrl());
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("uuid", uuid);
        requestMap.put("recordId", recordId);
        String requestBody = JsonUtil.mapToJsonString(requestMap);
        RequestHelper.requestSgw("record.countDownloadRecord", countDownUrl, requestBody, this, null, handler);
    }

    /**
     * The list is first turned into JSON array text and then stored as a string value, so the body
     * holds recordIdList as text such as [{"recordId":"R","recordMode":"01"}].
     */
    private void requestDeleteRecordList(ArrayList<HashMap<String, String>> recordIdList) {
        String deleteRecordUrl = String.format(getResources().getString(R.string.request_record_delete_recordList),
                RequestHelper.getServerUrl());

        HashMap<String, String> requestMap = new HashMap<>();
        String recordIdArray = new JSONArray(recordIdList).toString();

        requestMap.put("recordIdList", recordIdArray);

        String requestBody = JsonUtil.mapToJsonString(requestMap);

        RequestHelper.requestSgw("record.deleterecordlist", deleteRecordUrl, requestBody, this, null, handler);
    }

    /**
     * Failed, expired or blocked server calls are ignored, so hasNextDownload and any open
     * progress dialog keep their current state.
     */
    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // NO-OP
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker,
            ContentListRequest request) {
        // NO-OP
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        // NO-OP
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // NO-OP
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        // NO-OP
    }

    /**
     * Only updates the button states and ends edit mode; re-selecting the current tab does
     * nothing. Callers load the matching files themselves.
     */
    private void selectTab(int tabIndex) {
        Logger.d(logTag, "setTabSelected(" + tabIndex + ")");

        if (currentTab == tabIndex) {
            return;
        }
        currentTab = tabIndex;

        switch (tabIndex) {
            case tabAllIndex:
                tabAllButton.setSelected(true);
                tabFrontButton.setSelected(false);
                tabRearButton.setSelected(false);
                break;
            case tabFrontIndex:
                tabAllButton.setSelected(false);
                tabFrontButton.setSelected(true);
                tabRearButton.setSelected(false);
                break;
            case tabRearIndex:
                tabAllButton.setSelected(false);
                tabFrontButton.setSelected(false);
                tabRearButton.setSelected(true);
                break;
            
        }

            // Switching tabs drops any checks, since checked rows in one tab need not appear in
            // the next.
            cancelEditMode();
    }


    /**
     * Sorted list from the latest requestList answer; null before the first one. getList filters
     * it per tab.
     */
    protected ArrayList<AmbaFile> mTotalList = null;
    /**
     * Clearing the old list before replacing it also empties any targetList still held by an
     * earlier action's callbacks. In edit mode the adapter's checked list is used as returned;
     * otherwise the list holds just mSelectedItem.
     */
    private void prepareSelectedList() {
        if (mSelectedList != null) {
            mSelectedList.clear();
            mSelectedList = null;
        }
        if (mListAdapter.isEditMode()) {
            mSelectedList = mListAdapter.getCheckedList();
            Logger.d(logTag, "Selected list : " + mSelectedList);

        } else {
            mSelectedList = new ArrayList<>();
            mSelectedList.add(mSelectedItem);
        }
    }

    /**
     * Builds the playlist handed to the player and the index to start from.
     */
    private void playItemAt(final int position) {
        AmbaFile item = mListAdapter.getItem(position).mItem;
        ArrayList<ListItem> list = new ArrayList<ListItem>();

        Enums.AmbaModel modelId = mAmbaConn.getModelId();

        // On the F200-family models, a device list plays only the tapped file, marked downloaded
        // because handleListItemClick has fetched it; the Downloads list and other models get
        // every adapter row.
        if ((isF200()) || modelId == Enums.AmbaModel.FA200 || modelId == Enums.AmbaModel.DC_M1_FG
                || modelId == Enums.AmbaModel.DVR_F200 ) {
            if (getStorageType() != AmbaFile.Type.Download) {
                mListAdapter.getItem(position).mItem.downloaded = true;
                list.add(mListAdapter.getItem(position));
            }else {
                list.addAll(RecListBaseAdapter.getItemList());
            }
        } else {
            list.addAll(RecListBaseAdapter.getItemList());
        }
        // Headers are removed from the end backwards, so each removal leaves the indices not yet
        // visited unchanged.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).mType == RecListBaseAdapter.ItemType.GROUP_HEADER) {
                list.remove(i);
            }
        }

        // The start index is the row with the same file name, or 0 when none matches.
        int selectItemIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).mItem.file, item.file)) {
                selectItemIndex = i;
                break;
            }
        }

        playVideo(list, selectItemIndex);
    }

    /**
     * Server-side types stream from recordDownUrl; all others play the local copy at the save
     * directory plus the file name.
     */
    private void playVideo(ArrayList<ListItem> list , int selectItemIndex) {

        AmbaFile item = list.get(selectItemIndex).mItem;

        String videoName = com.jaltato.thinkwarecloud.common.Util.getFilename(item.path);
        String videoPath = getSavePath() + videoName;

        ParcelableObject parcelObject =
                new ParcelableObject(list);

        Intent intent = new Intent(getActivity(), VlcPlayer.class);
        intent.putExtra("StorageType", getStorageType().toString());
        if ((getStorageType() == AmbaFile.Type.DrivingShock || getStorageType() == AmbaFile.Type.ParkingShock || getStorageType() == AmbaFile.Type.SOS)) {
            intent.putExtra("videoPath", item.recordDownUrl);
            intent.putExtra("remoteParamCheck", true);
        }else
            intent.putExtra("videoPath", videoPath);
        intent.putExtra("videoName", videoName);
        intent.putExtra("VideoIndex", selectItemIndex);
        intent.putExtra("parcel", parcelObject);

        // File names containing PAK, MOT or TIM ask the player for a low frame rate.
        if (videoName.contains("PAK") || videoName.contains("MOT") || videoName.contains("TIM"))
            intent.putExtra("low_frame_rate", "low");

        if (item.downloaded) {
            intent.putExtra("downloadedVideo", true);
        }

        getActivity().startActivity(intent);

    }


    /**
     * Show the result of a download of server records.
     */
    private void showServerDownloadResult(FirmwareManager.DownloadResult result) {
        // NoError scans the save directory, refreshes the list and counts the last record,
        // returning without a dialog. Every other result shows a one-button dialog whose confirm
        // leaves the screen; Network and unlisted results have no sub text.
        String main = null;
        String sub = null;
        Resources r = mActivity.getResources();

        switch (result) {
            case NoError:
                mActivity.sendBroadcast(
                        new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse(this.getSavePath())));
                if (isAdded()) {
                    updateUpperButtons();
                    String msg = DashcamApplication.getContext().getString(R.string.str_driving_shock_down_success);
                    Util.showToast(DashcamApplication.getContext(), msg);
                    requestList();
                    try {
                        // After the last file, the count is for the last selected file's
                        // record; onNextDownloadReady counted the ones before it.
                        requestCountDownloadRecord(blackboxUuid, mSelectedList.get(mSelectedList.size() - 1).recordId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Logger.w(logTag, "Fragment is not added. Just finishing.");
                }
                return;
            case FileAlreadyExists:
                main = r.getString(R.string.firmeare_download_file_exists);
                sub = r.getString(R.string.connection_with_the_device_is_required_in_order_to_upgrade_with_the_latest_firmware);
                break;
            case NoSpaceAvailable:
                main = r.getString(R.string.firmeare_download_failed_nospace);
                sub = r.getString(R.string.firmeare_download_failed_nospace_sub_msg);
                break;
            case Network:
                main = r.getString(R.string.str_format_download_fail);
                break;
            default:
                main = r.getString(R.string.firmeare_download_failed_general);
                break;
        }
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.information);
        dialog.setMainText(main);
        dialog.setSubCenterText(sub);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                if (button == DialogBase.ButtonIndex.BUTTON_1) {
                    mActivity.getSupportFragmentManager().popBackStack();
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.show();
    }


    /**
     * The back key and the Cancel button share one path: mark canceled, run the caller's onCancel,
     * then clear mSelectedList. Touching outside does not cancel. Listeners are replaced on each
     * call, so only the latest onCancel is live.
     */
    private void showProgressDialog(ProgressDialog.ProgressType type, int titleResId, final Runnable onCancel) {
        // The type is applied only when the dialog is first created.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressType(type);
        }
        mProgressDialog.setTitle(titleResId);
        mProgressDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        mProgressDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        mProgressDialog.setProgressTextVisible(true);

        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        final Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                mbCanceled = true;
                onCancel.run();
                mSelectedList.clear();
            }
        };
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.v(logTag, "ProgressDialog.onCancel");
                cancelRunnable.run();
            }
        });
        mProgressDialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
                if (button == DialogBase.ButtonIndex.BUTTON_1) {
                    Logger.v(logTag, "ProgressDialog.onButtonClick cancel");
                    cancelRunnable.run();
                }
                return true;
            }
        });
    }

    private enum PendingAction {
        DELETE,
        DOWNLOAD
    }

    /**
     * True while a server batch has files left; onListCompleted uses it to choose
     * startNextDownload over a fresh download.
     */
    boolean hasNextDownload = false;

}
