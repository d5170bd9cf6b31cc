/*
 * Presents a customer support menu with firmware download, safe drive data download and manual
 * download entries, and runs the safe data download flow itself. Selecting the safe data entry
 * checks the network, shows a progress dialog and asks FirmwareManager for the safe version and
 * the file size. The size arrives through getFileSize, which posts a confirmation dialog to the UI
 * thread. Confirming calls startSafeDataDownload, which shows a cancellable progress dialog,
 * chains file downloads and hands the outcome to showDownloadResultDialog. Success or an existing
 * file can lead to an upgrade prompt, but only while the connection is Connected.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.common.dialog.ProgressDialog;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.firmware.IFileSizeListener;
import com.jaltato.thinkwarecloud.fragment.tiger.TigerConfigSubFragment;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

public class CustomerSupportFrag extends PrefBaseFrag implements IFileSizeListener, DialogInterface.OnCancelListener {

    /**
     * Item ids given to PrefListItem in setListItems and switched on in onItemSelected.
     */
    private static final int ITEM_FIRMWARE_DOWNLOAD = 1;
    private static final int ITEM_SAFE_DATA_DOWNLOAD = 2;
    private static final int ITEM_MANUAL_DOWNLOAD = 3;

    /**
     * Assigned in setListItems and read by askUpgradeIfConnected, so the list must have been built
     * before any download result is handled.
     */
    private AmbaConnection connection;
    private final String TAG = "CustomerSupportFrag";
    private ModelFunction modelFunction;

    AmbaSetting setting = getSetting();


    public CustomerSupportFrag() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Maps a download outcome to feedback for the user. NoError shows only a toast and returns
     * before any dialog is built. Every other result falls through to a one-button dialog whose
     * texts come from the switch, with subMsg left null for Network and for unlisted results.
     */
    private void showDownloadResultDialog(FirmwareManager.DownloadResult result) {

        Resources res = mActivity.getResources();

        String subMsg = null;
        String resMsg;

        final FirmwareManager fwMgr = FirmwareManager.getInstance();
        final RuntimeEnv env = RuntimeEnv.getInstance(DashcamApplication.getContext());

        switch (result) {
            case NoError:
                String toastMsg = getResources().getString(R.string.msg_complete_download);
                Util.showToast(mActivity, toastMsg);
                // The upgrade prompt is considered only when FirmwareManager's comparison with the
                // server safe version returns true; askUpgradeIfConnected then adds the connection
                // check.
                if (fwMgr.compareToVersion(env.getServerSafeVersion())) {
                    askUpgradeIfConnected();
                }
                return;
            case NoSpaceAvailable:
                resMsg = res.getString(R.string.firmeare_download_failed_nospace);
                subMsg = res.getString(R.string.firmeare_download_failed_nospace_sub_msg);
                break;
            case FileAlreadyExists:
                resMsg = res.getString(R.string.firmeare_download_file_exists);
                subMsg = res.getString(R.string.connection_with_the_device_is_required_in_order_to_upgrade_with_the_latest_firmware);
                break;
            case Network:
                resMsg = res.getString(R.string.firmeare_download_failed_network);
                break;
            default:
                resMsg = res.getString(R.string.firmeare_download_failed_general);
        }

        final DialogBase.DialogListener listener = new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex index) {
                switch (index) {
                    case BUTTON_1:
                        // For FileAlreadyExists the confirm button runs the same version check and
                        // upgrade prompt as a successful download; every other result just closes
                        // the dialog.
                        if (result == FirmwareManager.DownloadResult.FileAlreadyExists) {
                            if (fwMgr.compareToVersion(env.getServerSafeVersion())) {
                                askUpgradeIfConnected();
                            }
                        }
                        dialog.dismiss();
                        break;
                }
                return false;
            }
        };

        final MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.common_safedrive_data_download);
        dialog.setMainText(resMsg);
        dialog.setSubCenterText(subMsg);

        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.setListener(listener);
        // Hiding the second button leaves a single confirm button.
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * size is text already formatted by getFileSize, e.g. "2048KB".
     */
    private void showDataDownloadDialog(String size) {

        Logger.v(TAG, "showDataDownloadDialog()");

        String msgFmt = getResources().getString(R.string.confirm_safedrive_download_fmt);
        // The already formatted size is substituted into the placeholder of the resource format
        // string.
        String msg = String.format(msgFmt, size);
        String subMsg = getResources().getString(R.string.note_firmware_download);

        final MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.btn_confirm);
        dialog.setMainText(msg);
        dialog.setSubCenterText(subMsg);
        // BUTTON_1 is labelled Cancel and BUTTON_2 Download. Only BUTTON_2 starts the download,
        // and the listener returns true for either button.
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.common_download);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex index) {
                switch (index) {
                    case BUTTON_2:
                        startSafeDataDownload();
                        break;
                }
                return true;
            }
        });
        dialog.show();
        // Closes the progress dialog opened by onItemSelected once this confirmation has been
        // shown.
        ProgressDialogUtility.dismissProgressDialog();
    }

    private boolean canDownload() {
        return false;
    }

    private void showBlackboxDisconnectDialog() {
        final MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setTitle(R.string.btn_confirm);
        dialog.setMainText(R.string.dialog_download_need_blackbox_disconnect);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex index) {
                switch (index) {
                    case BUTTON_1:
                        dialog.dismiss();
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }

    private void startSafeDataDownload() {
        final FirmwareManager fwMgr = FirmwareManager.getInstance();
        final ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setTitle(R.string.common_download);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setProgressTextVisible(true);
        // Being cancelable lets the back key cancel the dialog, while touches outside it do not;
        // both cancel paths end in cancelRunner.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // Shared by the dialog's cancel listener and its Cancel button so both stop the transfer
        // the same way, through FirmwareManager.cancelDownloading.
        final Runnable cancelRunner = new Runnable() {
            @Override
            public void run() {
                fwMgr.cancelDownloading();
            }
        };

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.v(TAG, "ProgressDialog.onCancel");
                cancelRunner.run();
            }
        });
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex index) {
                switch (index) {
                    case BUTTON_1:
                        Logger.v(TAG, "ProgressDialog.onButtonClick cancel");
                        cancelRunner.run();
                        break;
                }
                return true;
            }
        });
        dialog.setMainText(R.string.msg_safe_data_downloading);

        dialog.setProgressType(ProgressDialog.ProgressType.PROGRESS);
        dialog.show();

        // new Handler() binds to the looper of the thread that calls startSafeDataDownload, and
        // FirmwareManager receives it together with the listener.
        Handler handler = new Handler();
        fwMgr.startDownload(handler, mActivity, Enums.AmbaModel.Safe,
                new FirmwareManager.DownloadListener() {

                    // Each time FirmwareManager reports that a further file is ready, the next
                    // download starts at once, so a multi-file download runs without user input.
                    @Override
                    public void onNextDownloadReady(FirmwareManager mgr, int index) {
                        // Start next file download
                        mgr.startNextDownload();
                    }

                    @Override
                    public void onProgress(int progress, int contentLength) {
                        // The bar works in bytes while the text shows whole kilobytes by integer
                        // division; for example, progress 1536000 of contentLength 3072000 sets
                        // the bar to 1536000 of 3072000 and the text to "1500KB" and "/3000KB".
                        // Any exception while updating is logged, not rethrown, so it cannot
                        // escape the download callback.
                        try {
                            int loaded = progress / 1024;
                            int max = contentLength / 1024;
                            ProgressBar progBar = dialog.getPercentProgress();
                            progBar.setMax(contentLength); // unit is byte.
                            progBar.setProgress(progress);
                            dialog.setProgressText(loaded + "KB", "/" + max + "KB");
                        } catch (Exception e) {
                            Logger.w(TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onResult(FirmwareManager.DownloadResult result, String filePath) {
                        dialog.hide();
                        showDownloadResultDialog(result);
                    }
                });
    }

    /**
     * Returns without a prompt unless the state is exactly Connected, so ClientConnected and every
     * other state skip the upgrade question.
     */
    private void askUpgradeIfConnected() {
        if (connection.getConnectionState() != Enums.AmbaConnectionState.Connected) {
            return;
        }
        FirmwareManager fwMgr = FirmwareManager.getInstance();
        fwMgr.askUpgrade(mActivity, true);
    }


    @Override
    public void getFileSize(final int fileSize) {
        // Receives the size requested in onItemSelected and first closes the waiting progress
        // dialog. A size of 0 is treated as a failed request and only shows the general failure
        // toast.
        ProgressDialogUtility.dismissProgressDialog();
        String size;
        if (fileSize == 0) {
            // The toast is posted through runOnUiThread, as is the dialog below, so this callback
            // can be delivered on any thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showToast(mActivity, mActivity.getString(R.string.firmeare_download_failed_general));
                }
            });
            return;
        } else if (fileSize >= 1024 && fileSize < 1073741824) {
            size = String.valueOf(fileSize / 1024) + "KB";
        } else {
            size = String.valueOf(fileSize) + "B";
        }
        final String downloadSize = size;
        // The dialog is posted to the UI thread, and isAdded skips it when the fragment has been
        // detached from its activity in the meantime.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    showDataDownloadDialog(downloadSize);
                }
            }
        });
    }

    @Override
    protected void onItemSelected(int item) {
        TigerConfigSubFragment fr = null;
        switch (item) {
            case ITEM_FIRMWARE_DOWNLOAD:
                fr = new FirmwareDownloadFrag();
                mActivity.stackFragment(fr);
                break;
            case ITEM_SAFE_DATA_DOWNLOAD:
                // Without a network connection the flow stops at a failure toast, shown through
                // the application context, before any progress dialog appears.
                if (!com.jaltato.thinkwarecloud.util.Util.isNetworkConnected(this.getContext())) {
                    Context context = DashcamApplication.getContext();
                    Util.showToast(context, context.getResources().getString(R.string.firmeare_download_failed_general));
                    return;
                }
                // The progress dialog registers this fragment as its cancel listener and stays up
                // until getFileSize or showDataDownloadDialog dismisses it.
                ProgressDialogUtility.showProgressDialog(CustomerSupportFrag.this.getActivity(), CustomerSupportFrag.this);
                FirmwareManager fmr = FirmwareManager.getInstance();
                FirmwareManager.VersionCompareListener versionCompareListener = new FirmwareManager.VersionCompareListener() {
                    @Override
                    public void onResult(boolean compareToVersion) {

                    }
                };
                fmr.requestSafeVersion(versionCompareListener);
                // Passes this fragment as the IFileSizeListener, so the flow continues in
                // getFileSize once the size is known.
                fmr.requestFileSize(this, true, Enums.AmbaModel.Safe);
                break;
            case ITEM_MANUAL_DOWNLOAD:
                fr = new ManualDownloadFrag();
                mActivity.stackFragment(fr);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar is set on every resume to a back button and two hidden buttons, with the
        // badge off and the shared title listener.
        mTitlebar.setTitle(R.string.menu_customer_support);
        mTitlebar.setButtons(
                TitleBarFrag.ButtonType.BACK,
                TitleBarFrag.ButtonType.HIDDEN,
                TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    protected void setListItems() {
        Resources res = getActivity().getResources();
        PrefListItem item = PrefListItem.newArrow(ITEM_FIRMWARE_DOWNLOAD, res.getString(R.string.firmware_download));
        mListAdapter.add(item);
        connection = AmbaConnection.getInstance();
        // The safe data entry is added only while the state is Connected, the model id is neither
        // "BLACK_M1G" nor "EM1", and the setting's local id is not 91. Otherwise the list holds
        // just the firmware and manual entries, in that order.
        if (connection.getConnectionState().equals(Enums.AmbaConnectionState.Connected)) {
            if(!TextUtils.equals("BLACK_M1G" , connection.getModelId().toString()) && !TextUtils.equals("EM1",connection.getModelId().toString()) && setting.get_local_id()!=91){
                item = PrefListItem.newArrow(ITEM_SAFE_DATA_DOWNLOAD, res.getString(R.string.common_safedrive_data_download));
                mListAdapter.add(item);
            }
        }

        item = PrefListItem.newArrow(ITEM_MANUAL_DOWNLOAD, res.getString(R.string.menu_manual_download));
        mListAdapter.add(item);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
