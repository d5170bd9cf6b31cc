/*
 * Drives a firmware upgrade of the connected device from a file path kept in shared preferences.
 * In safe-drive mode showUpgradePopup uploads the file at once. Otherwise the user confirms, the
 * device is switched with switchToSub, and startUpgrade shows a cancelable progress dialog while
 * an Unzipper thread unpacks the zip into a sibling temp directory. Extracted paths collect in
 * pendingFiles, which uploadFiles sends through AmbaConnection while its callbacks drive the
 * progress bar; after the last file, showUpgradeComplete asks the device to start the upgrade. The
 * step, byte counters, dialogs and file map are shared state that reset clears on cancel.
 */
package com.jaltato.thinkwarecloud.firmware;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaUploadListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.common.dialog.ProgressDialog;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Upgrader {
    private static final String logTag = Upgrader.class.getSimpleName();
    private Context context;
    /**
     * Chooses between the two flows: true uploads the stored file as is, false unzips it first and
     * then uploads its contents.
     */
    private boolean safeDrive;

    /**
     * Set by startUnzip and read by cancelUpgrade; reset sets it back to null.
     */
    private Unzipper unzipper;
    /**
     * The file being upgraded; its parent directory also locates the temp directory that unzip
     * fills and the completion dialog later empties.
     */
    private File firmwareFile;
    /**
     * Confirmation dialog of the non-safe-drive flow; set to null once the user confirms.
     */
    private MessageDialog firmwareDialog;
    /**
     * Null whenever no upgrade dialog is tracked. Upload callbacks test it before touching the
     * bar, and uploadFiles and onFileProgress stop the non-safe-drive flow when it is null, which
     * is how a cancel halts a late unzip or upload.
     */
    private ProgressDialog progressDialog;

    /**
     * Tracks where the upgrade is, so cancelUpgrade can pick the matching stop action; in this
     * class only Null, Unzip and UploadPkg are ever assigned.
     */
    private enum UpgradeStep {
        Null,
        Unzip,
        UploadPkg,
        UploadSetting,
        UploadGuide,
        UploadMicom,
        Burn,
        Count,
    }

    private UpgradeStep step = UpgradeStep.Null;

    /**
     * Upload queue mapping consecutive keys from 0, in extraction order, to absolute file paths;
     * safe-drive mode puts the single firmware path at key 0.
     */
    private HashMap<Integer, String> pendingFiles = new HashMap<>();
    private DatabaseManager databaseManager;

    /**
     * Next free key in pendingFiles while unzipping.
     */
    private int fileCount = 0;
    /**
     * Progress is kept in tenths of a percent, so the bar uses maxPercent * 10 = 1000 as its
     * maximum.
     */
    private static final long maxPercent = 100;
    /**
     * Sum of the sizes of files that finished uploading, added to the current file's sent bytes to
     * get overall progress.
     */
    private int uploadedBytes;
    /**
     * Denominator for upload progress: the sum of zip entry sizes posted by the unzipper, or in
     * safe-drive mode the size reported by the upload callback.
     */
    private int totalBytes;
    private DialogInterface.OnClickListener clickListener;

    /**
     * Builds an upgrader with no callback for the cancel button of the confirmation dialog.
     */
    Upgrader(Context context, boolean safeDrive) {
        this.context = context;
        this.safeDrive = safeDrive;
        databaseManager = DatabaseManager.getSingleton(context);
    }

    /**
     * listener is called with which 0 when the user picks the first (cancel) button of the
     * confirmation dialog.
     */
    Upgrader(Context context, boolean safeDrive, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.safeDrive = safeDrive;
        this.clickListener = listener;
        databaseManager = DatabaseManager.getSingleton(context);
    }

    /**
     * Runs on the handler's thread; only the running total is kept, and the file index and byte
     * count are ignored.
     */
    private void setTotalBytes(int fileIndex, int bytesUnzipped, int totalUnzippedSize) {
        totalBytes = totalUnzippedSize;
    }

    /**
     * Empties dir but keeps dir itself. Each child directory is emptied first, because a directory
     * must be empty to be deleted, and then each child is deleted. For temp holding a.bin and
     * sub/b.bin, b.bin, sub and a.bin go and temp stays. A missing dir only logs; a null listing
     * (not a directory, or an I/O error) does nothing.
     */
    private void deleteRecursively(File dir) {
        if (!dir.exists()) {
            Logger.v(logTag, "Not exists: " + dir);
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                boolean result = file.delete();
                Logger.v(logTag, "Deleted: " + result + " file: " + file);
            }
        }
    }

    /**
     * Background thread that extracts the firmware zip. zipPath and handler must be set before
     * start, and every result goes back through handler to the thread that created it.
     */
    class Unzipper extends Thread {
        public String zipPath;
        public Handler handler;

        /**
         * Sums the declared sizes of all entries without extracting them. Sizes of 0 and the
         * unknown marker -1 are skipped, and on an exception the sum so far is returned.
         */
        private int getUnzippedSize(String path) {
            ZipInputStream zin = null;
            int size = 0;
            try {
                zin = new ZipInputStream(new FileInputStream(path));
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    int nSize = (int) ze.getSize();
                    if (nSize > 0) {
                        size += nSize;
                    }
                    zin.closeEntry();
                }
            } catch (Exception ex) {
                Logger.e(logTag, Log.getStackTraceString(ex));
            }
            return size;
        }

        /**
         * Posts rather than writing directly, so totalBytes is only changed on the handler's
         * thread.
         */
        private void postProgress(final int fileIndex, final int bytesUnzipped, final int totalUnzippedSize) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setTotalBytes(fileIndex, bytesUnzipped, totalUnzippedSize);
                }
            });
        }

        /**
         * Same contents-only deletion as the outer method, called from this thread before
         * extraction.
         */
        private void deleteRecursively(File dir) {
            if (!dir.exists()) {
                Logger.v(logTag, "Not exists: " + dir);
                return;
            }
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                    }
                    boolean result = file.delete();
                    Logger.v(logTag, "Deleted: " + result + " file: " + file);
                }
            }
        }

        public void stopUnzip() {
            Logger.e(logTag, "stopUnzip unimplemented");
        }

        /**
         * Extracts every entry of zipFile flat into location, recording each written file in
         * pendingFiles and posting running totals. Any exception is logged and swallowed, so run
         * still calls onUnzipFinished and the files recorded so far are uploaded.
         */
        public void unzip(String zipFile, String location) {
            // Serves both as the copy buffer size and as the minimum byte gap between progress
            // posts: 1 MiB.
            final int bufSize = 1024 * 1024;
            int size;
            try {
                File f = new File(location);
                if (!f.isDirectory()) {
                    f.mkdirs();
                }
                ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
                try {
                    ZipEntry ze = null;
                    int fileCounter = 0;
                    int bytesUnzipped = 0;
                    int totalUnzippedSize = 0;
                    int postedProgress = 0;
                    while ((ze = zin.getNextEntry()) != null) {
                        // getSize returns -1 when the entry header gives no size; only positive
                        // sizes add to the total, and the long is cast to int.
                        int nSize = (int) ze.getSize();
                        if (nSize > 0) {
                            totalUnzippedSize += nSize;
                        }
                        String path;
                        // Directory parts are dropped so every file lands directly in location:
                        // "fw/sub/app.bin" becomes location + "/app.bin". A directory entry such
                        // as "sub/" reduces to an empty name, so its path is location with a
                        // trailing slash, and two entries with the same simple name write to the
                        // same path, the later replacing the earlier.
                        if (ze.getName().contains(File.separator)) {
                            int pos = ze.getName().lastIndexOf(File.separator);
                            path = ze.getName().substring(pos + 1);
                        } else {
                            path = ze.getName();
                        }
                        Logger.v(logTag, "File simple name is =  " + path + " ");

                        path = location + "/" + path;
                        ++fileCounter;
                        Logger.v(logTag, "File step " + fileCounter + " - " + path);
                        // Posted at the start of each entry, so totalBytes grows even for
                        // directories and empty files.
                        postProgress(fileCounter, bytesUnzipped, totalUnzippedSize);
                        if (ze.isDirectory()) {
                            File unzipFile = new File(path);
                            if (!unzipFile.isDirectory()) {
                                unzipFile.mkdirs();
                            }
                        } else {
                            Logger.v(logTag, "File name is = " + path);
                            // Recorded before writing, so a file whose extraction fails part way
                            // is still queued for upload.
                            pendingFiles.put(fileCount, path);
                            fileCount = fileCount + 1;

                            File file = new File(path);
                            boolean append = false;
                            // append false truncates any existing file at that path.
                            FileOutputStream fout = new FileOutputStream(file, append);
                            try {
                                // Wrapped afresh for each entry and never closed, because closing
                                // it would close zin and end the loop over entries; read returns
                                // -1 at the end of the current entry.
                                BufferedInputStream in = new BufferedInputStream(zin);
                                BufferedOutputStream out = new BufferedOutputStream(fout);
                                byte data[] = new byte[bufSize];
                                int unzippedSize = 0;
                                try {
                                    while ((size = in.read(data, 0, data.length)) >= 0) {
                                        out.write(data, 0, size);
                                        unzippedSize += size;
                                        bytesUnzipped += size;
                                        // Posts only once more than 1 MiB has been read since the
                                        // last post: with the last post at 0, the post happens
                                        // once bytesUnzipped reaches 1,048,577.
                                        if (bytesUnzipped - postedProgress > bufSize) {
                                            Logger.v(logTag, "Byte step " + bytesUnzipped);
                                            postProgress(fileCounter, bytesUnzipped, totalUnzippedSize);
                                            postedProgress = bytesUnzipped;
                                        }
                                    }
                                    Logger.v(logTag, "Unzipped file size: " + unzippedSize + " file: " + path);
                                    postProgress(fileCounter, bytesUnzipped, totalUnzippedSize);
                                    zin.closeEntry();
                                } finally {
                                    // Closing out flushes the buffered bytes and closes fout; the
                                    // outer finally still closes fout if an exception comes before
                                    // out exists.
                                    out.close();
                                }
                            } finally {
                                fout.close();
                            }
                        }
                    }
                } finally {
                    zin.close();
                }
            } catch (Exception ex) {
                Logger.e(logTag, "Unzip exception" + ex);
            }
        }

        /**
         * Derives the temp directory by cutting zipPath at the firmware file name, so
         * /sdcard/fw/pkg.zip gives /sdcard/fw/temp. It empties that directory, extracts into it,
         * then posts onUnzipFinished to the handler thread whether or not extraction succeeded.
         */
        public void run() {
            int index = zipPath.indexOf(firmwareFile.getName());
            String tempPath = zipPath.substring(0, index) + "temp";
            deleteRecursively(new File(tempPath));
            this.unzip(zipPath, tempPath);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUnzipFinished();
                }
            });
        }
    }

    /**
     * Shows the cancelable progress dialog and starts the flow for the current mode; firmwareFile
     * is set first because the later steps read it.
     */
    private void startUpgrade(File file) {
        firmwareFile = file;
        Resources res = context.getResources();
        String message = res.getString(R.string.msg_firmware_prepare_upgrade);
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        progressDialog.setProgressTextVisible(true);
        // Back cancels through the listener below, which runs cancelUpgrade; touches outside the
        // dialog do not cancel.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);
        progressDialog.setTitle(R.string.firmware_upgrade);
        progressDialog.setMainText(message);
        progressDialog.setBottomText(R.string.msg_firmware_wait_upgrage);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelUpgrade();
            }
        });
        progressDialog.show();
        // Stored only after show; this field is what the callbacks and cancel paths test.
        this.progressDialog = progressDialog;

        // Safe-drive files are sent as is; other files are unpacked first and uploaded from
        // onUnzipFinished.
        if(safeDrive) {
            uploadFiles();
        } else {
            startUnzip();
        }
    }

    /**
     * Runs after the last file is uploaded. The non-safe-drive dialog switches to a notice text.
     * If the device is not connected the method stops here, leaving that dialog up with no
     * completion dialog; otherwise the dialog is closed and showUpgradeComplete runs.
     */
    private void finishUploadPhase() {
        if (!safeDrive) {
            step = UpgradeStep.UploadPkg;
            Resources res = context.getResources();
            String mainText = res.getString(R.string.msg_firmware_upgrade);
            progressDialog.setMainText(mainText);
            progressDialog.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);

            StringBuilder subCenterContentText = new StringBuilder();
            subCenterContentText.append(res.getString(R.string.msg_firmware_notice_text)).append("\n")
                    .append(res.getString(R.string.please_wait_for_a_moment));
            progressDialog.setSubCenterText(subCenterContentText.toString());
        }
        if (AmbaConnection.getInstance().getConnectionState().equals(Enums.AmbaConnectionState.NotConnected)) {
            Logger.e(logTag, "AmbaConnectionState is NotConnected.");
            return;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        showUpgradeComplete();
    }

    /**
     * Called by the progress dialog's cancel; it runs the stop action for the current step, then
     * reset.
     */
    private void cancelUpgrade() {
        switch (step) {
            case Unzip:
                unzipper.stopUnzip();
                break;
            case UploadMicom:
            case UploadPkg:
                cancelUploading();
                break;
            case Burn:
                break;
            default:
                Logger.w(logTag, "Cancel while step=" + step);
                break;
        }
        // Runs after the step action, because cancelUploading still needs progressDialog, which
        // reset nulls.
        reset();
    }

    private void cancelUploading() {
        AmbaConnection.getInstance().cancelUploadingFiles();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Clears the per-upgrade state so a later upgrade starts empty; context, mode, listener and
     * firmwareDialog are kept.
     */
    private void reset() {
        step = UpgradeStep.Null;
        progressDialog = null;
        unzipper = null;
        firmwareFile = null;
        pendingFiles.clear();
        totalBytes = 0;
        uploadedBytes = 0;
        fileCount = 0;
    }

    private void onUploadFinished() {
        finishUploadPhase();
    }

    /**
     * Runs on the handler thread after extraction. fileCount is cleared only after uploadFiles has
     * been handed pendingFiles, so the next extraction starts its keys at 0; the map itself is not
     * cleared here.
     */
    private void onUnzipFinished() {
        Logger.w(logTag, "ZipFinish: Done.");
        uploadFiles();
        fileCount = 0;
    }

    /**
     * Asks the device to start the upgrade. In safe-drive mode that happens at once and a notice
     * follows whatever the result is. Otherwise the user's confirm or a released back key starts
     * it, and the result callback empties the temp directory and closes the dialog.
     */
    private void showUpgradeComplete() {
        Resources res = context.getResources();
        if (safeDrive) {
            ProgressDialogUtility.dismissProgressDialog();
            final String text =  res.getString(R.string.msg_safedrive_upgrade_complete);
            final String title = res.getString(R.string.msg_upgrade);
            AmbaConnection.getInstance().startFirmwareUpgrade("", new AmbaResultListener() {
                @Override
                public void onResult(boolean success) {
                    final MessageDialog dialog = new MessageDialog(context);
                    dialog.setTitle(title);
                    dialog.setMainText(text);
                    dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
                    dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
                    dialog.setListener(new DialogBase.DialogListener() {
                        @Override
                        public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
                            if(which == DialogBase.ButtonIndex.BUTTON_1){
                                dialog.dismiss();
                            }
                            return true;
                        }
                    });
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface keyDialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                            }
                            // Returning false lets the dialog still handle the back key itself.
                            return false;
                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        } else {
            final String text = res.getString(R.string.msg_firmware_upgrade_complete) + "\n\n" + res.getString(R.string.msg_firmware_bb_re_boot);
            String title = res.getString(R.string.firmware_upgrade);
            final MessageDialog messageDialog = new MessageDialog(this.context);
            messageDialog.setTitle(title);
            messageDialog.setMainText(text);
            messageDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
            messageDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
            messageDialog.setListener(new DialogBase.DialogListener() {
                @Override
                public boolean onButtonClicked(final Dialog dialog, DialogBase.ButtonIndex which) {
                    if(which == DialogBase.ButtonIndex.BUTTON_1){
                        // The temp directory is emptied and the dialog closed in the result
                        // callback, whether success is true or false.
                        AmbaConnection.getInstance().startFirmwareUpgrade("", new AmbaResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (!safeDrive) {
                                    String filePath = firmwareFile.getPath();
                                    int index = filePath.indexOf(firmwareFile.getName());
                                    String tempPath = filePath.substring(0, index) + "temp";
                                    deleteRecursively(new File(tempPath));
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    return true;
                }
            });
            messageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // Back is handled the same as confirm: it also starts the device upgrade
                        // and removes the temp directory, once, when the key is released.
                        AmbaConnection.getInstance().startFirmwareUpgrade("", new AmbaResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (!safeDrive) {
                                    String filePath = firmwareFile.getPath();
                                    int index = filePath.indexOf(firmwareFile.getName());
                                    String tempPath = filePath.substring(0, index) + "temp";
                                    deleteRecursively(new File(tempPath));
                                }
                                messageDialog.dismiss();
                            }
                        });
                    }
                    return false;
                }
            });
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.show();
        }
    }

    /**
     * Generic failure notice shown for upload errors other than ServerReportedFailure.
     */
    private void showDownloadFailed() {
        Resources res = this.context.getResources();
        String text = res.getString(R.string.firmeare_download_failed_general);
        MessageDialog messageDialog = new MessageDialog(this.context);
        messageDialog.setTitle(R.string.firmware_upgrade);
        messageDialog.setMainText(text);
        messageDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        messageDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        messageDialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
                if(which == DialogBase.ButtonIndex.BUTTON_1){
                    dialog.dismiss();
                }
                return true;
            }
        });
        messageDialog.show();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; unzip progress and onUnzipFinished run there.
     */
    private void startUnzip() {
        this.step = UpgradeStep.Unzip;
        unzipper = new Unzipper();
        unzipper.handler = new Handler();
        unzipper.zipPath = firmwareFile.getPath();
        unzipper.start();
    }

    /**
     * Sends pendingFiles to the device and reports progress. In safe-drive mode the firmware path
     * is put at key 0. In the other mode the map holds the extracted files, and the call stops
     * when progressDialog is null, as it is after a cancel.
     */
    private void uploadFiles() {
        step = UpgradeStep.UploadPkg;
        this.uploadedBytes = 0;
        if (safeDrive) {
            pendingFiles.put(0, firmwareFile.getPath());
        } else if (progressDialog != null) {
            progressDialog.setProgressText("0%", "");
            progressDialog.setProgressType(ProgressDialog.ProgressType.PROGRESS);
        } else {
            return;
        }
        AmbaConnection.getInstance().uploadFirmwareFiles("/tmp/SD0/SETTING/", pendingFiles, new AmbaUploadListener() {
            @Override
            public void onBytesProgress(int bytesSent, int totalBytes) {
                if (safeDrive) {
                    // In safe-drive mode the single file's size is the whole total; the parameter
                    // shadows the field here.
                    Upgrader.this.totalBytes = totalBytes;
                }
                // Computes tenths of a percent; the long maxPercent makes the product long before
                // the double step, so byte counts don't overflow int. For uploadedBytes 3,000,000,
                // bytesSent 1,000,000 and a total of 8,000,000, progress is 4,000,000 * 1000 /
                // 8,000,000 = 500, shown as 50%.
                int progress = (int) ((uploadedBytes + bytesSent) * maxPercent * 10.0 / Upgrader.this.totalBytes);

                // A file counts as uploaded once its sent bytes equal its own total; its size then
                // moves into uploadedBytes for the next file's arithmetic.
                if (bytesSent == totalBytes) {
                    uploadedBytes += bytesSent;
                }

                if (progressDialog != null) {
                    ProgressBar bar = progressDialog.getPercentProgress();
                    bar.setMax((int) (maxPercent * 10));
                    bar.setProgress(progress);
                    progressDialog.setProgressText(String.valueOf((int) (((double)progress)/10.0)) + "%", "");
                }
            }

            @Override
            public void onFileProgress(String file, int filesSent, int totalNumFiles) {
                // Logs a 1-based file number while files remain.
                if (filesSent < totalNumFiles) {
                    Logger.v(logTag, "Uploading files (" + (filesSent + 1) + "/" + totalNumFiles + ")");
                } else if (filesSent == totalNumFiles) {
                    // After a cancel in the non-safe-drive flow progressDialog is null, so the
                    // finish is skipped.
                    if (progressDialog != null || safeDrive) {
                        onUploadFinished();
                    }
                }
            }

            @Override
            public void onUploadError(Enums.AmbaUploadError errorCode) {
                Logger.e(logTag, "Upload Error: " + errorCode);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (safeDrive) {
                    ProgressDialogUtility.dismissProgressDialog();
                }
                // This error gets no failure dialog; the progress dialogs are already closed
                // above.
                if (errorCode.equals(Enums.AmbaUploadError.ServerReportedFailure)) {
                    return;
                }
                showDownloadFailed();
            }
        });
    }

    /**
     * Starts the flow for the stored file and reports whether it did. In safe-drive mode the
     * upload begins at once under a shared progress dialog and the result is true. Otherwise it
     * returns false when the stored name lacks the lowercased model id or the file is missing, and
     * true once the confirmation dialog is shown.
     */
    boolean showUpgradePopup() {
        String fileName = "";

        if (safeDrive) {
            Logger.d(logTag, "SafeDrive popup");
            fileName = context.getSharedPreferences(FirmwareManager.PREFS_DEVICE_NAME, Context.MODE_PRIVATE)
                    .getString(FirmwareManager.PREF_SAFE_DRIVE_FILENAME_KEY, "");
            firmwareFile = new File(fileName);
            ProgressDialogUtility.showProgressDialog(context, null);
            uploadFiles();
        } else {
            Logger.d(logTag, "Firmware popup");
            fileName = context.getSharedPreferences(FirmwareManager.PREFS_DEVICE_NAME, Context.MODE_PRIVATE)
                    .getString(FirmwareManager.PREFS_KEY_DOWNLOAD_FILENAME_KEY, "");
            String modelName = AmbaConnection.getInstance().getModelId().toString().toLowerCase();
            // Case-sensitive check against the lowercased model id.
            if (!fileName.contains(modelName)) {
                Logger.w(logTag, "Downloaded file doesn't contain modelname(" + modelName + ") filename=" + fileName);
                return false;
            }
            firmwareFile = new File(fileName);
            if (!firmwareFile.exists()) {
                Logger.d(logTag, "Firmware File Empty");
                // Only the last path segment is checked here, so a model id found just in the
                // directory part does not trigger DELETE_FIRMWARE.
                if (firmwareFile.getName().contains(modelName)) {
                    DatabaseManager.getSingleton(context).requestDataBase(DatabaseManager.DELETE_FIRMWARE, AmbaConnection.getInstance().getModelId().toString());
                    Logger.d(logTag, "DB Record deleted. model name = " + modelName);
                }
                Logger.d(logTag, "Downloaded file doesn't exists. filename=" + fileName);
                return false;
            }
            Logger.d(logTag, "Firmware popup Create");
            String text = context.getResources().getString(R.string.msg_firmware_new_ver_upgrade);
            firmwareDialog = new MessageDialog(context);
            firmwareDialog.setTitle(safeDrive ? R.string.common_safedrive_data_download : R.string.firmware_upgrade);
            firmwareDialog.setMainText(text);
            firmwareDialog.setBottomText(R.string.str_siginificant_dialog_popup_4);
            firmwareDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
            firmwareDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
            firmwareDialog.setListener(new DialogBase.DialogListener() {
                @Override
                public boolean onButtonClicked(final Dialog dialog, DialogBase.ButtonIndex which) {
                    // BUTTON_2 carries the confirm text; any other button forwards to
                    // clickListener with which 0.
                    if (which == DialogBase.ButtonIndex.BUTTON_2) {
                        if (safeDrive) {
                            startUpgrade(firmwareFile);
                        } else {
                            // startUpgrade waits for switchToSub's result and runs whatever
                            // success is.
                            AmbaConnection.getInstance().switchToSub(new AmbaResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    startUpgrade(firmwareFile);
                                }
                            });
                            firmwareDialog = null;
                        }
                    } else {
                        if (clickListener != null) {
                            clickListener.onClick(dialog, 0);
                        }
                    }
                    return true;
                }
            });

            firmwareDialog.show();
        }

        return true;
    }

}
