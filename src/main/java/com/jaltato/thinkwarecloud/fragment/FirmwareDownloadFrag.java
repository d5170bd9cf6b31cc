/*
 * Lets the user fetch firmware for the last connected dashcam model and then checks it against the
 * camera that is attached. On creation, the spinner gets at most one row, built from the model
 * stored by FirmwareManager. Picking that row asks FirmwareManager for the newest remote version
 * and updates the label and the download button. A download click runs this chain: network check,
 * requestFileSize, getFileSize callback, confirmation dialog, startFirmwareDownload,
 * showDownloadResult, and finally compareFirmwareVersion. That last step may store a firmware
 * notification, broadcast it and offer an upgrade.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.firmware.IFileSizeListener;
import com.jaltato.thinkwarecloud.firmware.MConnectedModelInfo;
import com.jaltato.thinkwarecloud.fragment.tiger.TigerConfigSubFragment;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.network.entry.PushFirmwareEntry;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives file-size results from FirmwareManager through IFileSizeListener. It passes itself as
 * the cancel listener for the shared progress spinner.
 */
public class FirmwareDownloadFrag extends TigerConfigSubFragment implements IFileSizeListener, DialogInterface.OnCancelListener {
    private static final String logTag = FirmwareDownloadFrag.class.getSimpleName();
    private AmbaConnection ambaConnection;
    private Spinner modelSpinner;
    private ArrayAdapter<CharSequence> modelAdapter;
    private TextView firmwareInfoLabel;
    private View noDataView;
    private String[] modelNames;
    /**
     * Null until a model row is selected or preselected. It is passed as is to requestFileSize,
     * requestRecentVersion and startDownload.
     */
    private Enums.AmbaModel selectedModel;
    private DatabaseManager databaseManager;
    private Button downloadButton;
    /**
     * Trimming starts once the stored list reaches this size. The trim itself keeps indices 0
     * through LAST_KEPT_INDEX, which is 49 rows.
     */
    private final int maxEntryCount = 50;
    /**
     * Used by deleteRecordsBeyondLimit as the highest index that survives a trim.
     */
    private static final int LAST_KEPT_INDEX = 48;

    /**
     * Maps a label to a model string by substring tests, so the " (Local ID : …)" suffix added in
     * loadConnectedModelInfo does not stop a match. The first test that matches wins, so a label
     * holding several model strings resolves to the earliest one tested. An empty or null label
     * gives DEFAULT_MODEL, and a label matching nothing gives UnknownModel.
     */
    private String resolveModelName(String modelName) {
        if (TextUtils.isEmpty(modelName)) return Enums.DEFAULT_MODEL.toString();
        if (modelName.contains(Enums.AmbaModel.DVR_F800PRO.toString())) {
            return Enums.AmbaModel.DVR_F800PRO.toString();
        } else if (modelName.contains(Enums.AmbaModel.DVR_F200.toString())) {
            return Enums.AmbaModel.DVR_F200.toString();
        } else if (modelName.contains(Enums.AmbaModel.F200.toString())) {
            return Enums.AmbaModel.F200.toString();
        } else if (modelName.contains(Enums.AmbaModel.FA200.toString())) {
            return Enums.AmbaModel.FA200.toString();
        } else if (modelName.contains(Enums.AmbaModel.F750.toString())) {
            return Enums.AmbaModel.F750.toString();
        } else if (modelName.contains(Enums.AmbaModel.F770.toString())) {
            return Enums.AmbaModel.F770.toString();
        } else if (modelName.contains(Enums.AmbaModel.X350.toString())) {
            return Enums.AmbaModel.X350.toString();
        } else if (modelName.contains(Enums.AmbaModel.IB01.toString())) {
            return Enums.AmbaModel.IB01.toString();
        } else if (modelName.contains("F800;F750")) {
            return Enums.AmbaModel.F800.toString();
        } else if (modelName.contains(Enums.AmbaModel.F800PRO.toString())) {
            return Enums.AmbaModel.F800PRO.toString();
        } else if (modelName.contains(Enums.AmbaModel.F800.toString())) {
            return Enums.AmbaModel.F800.toString();
        } else if (modelName.contains(Enums.AmbaModel.Q800PRO.toString())) {
            return Enums.AmbaModel.Q800PRO.toString();
        } else if (modelName.contains(Enums.AmbaModel.QA100.toString())) {
            return Enums.AmbaModel.QA100.toString();
        } else if (modelName.contains(Enums.AmbaModel.D2K64D.toString())) {
            return Enums.AmbaModel.D2K64D.toString();
        }
        else if (modelName.contains(Enums.AmbaModel.DC_M1_FG.toString()))
        {
            return Enums.AmbaModel.DC_M1_FG.toString();
        }
        else if (modelName.contains(Enums.AmbaModel.EM1.toString()))
        {
            return Enums.AmbaModel.EM1.toString();
        }
        else if (modelName.contains("BLACK_M1G"))
        {
            return "M1";
        }
        else if (modelName.contains("M1"))
        {
            return "M1";
        }

        else if (modelName.contains(Enums.AmbaModel.DC_H1_FG.toString()))
        {
            return Enums.AmbaModel.DC_H1_FG.toString();
        }
        else if (modelName.contains(Enums.AmbaModel.U1000.toString())) {
            return Enums.AmbaModel.U1000.toString();
        } else if (modelName.contains(Enums.AmbaModel.DC_U1_FG.toString())) {
            return Enums.AmbaModel.DC_U1_FG.toString();
        } else if (modelName.contains(Enums.AmbaModel.T700.toString())) {
            return Enums.AmbaModel.T700.toString();
        } else if (modelName.contains(Enums.AmbaModel.QUANTUM_4K.toString())) {
            return Enums.AmbaModel.QUANTUM_4K.toString();
        } else {
            return Enums.AmbaModel.UnknownModel.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ambaConnection = AmbaConnection.getInstance();
        databaseManager = DatabaseManager.getSingleton(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.firmware_download, container, false);
        firmwareInfoLabel = v.findViewById(R.id.firmware_update_info_label);
        modelSpinner = v.findViewById(R.id.spinner_product_name);
        noDataView = v.findViewById(R.id.vSpinnerProductNameNoData);
        downloadButton = v.findViewById(R.id.btn_download_firmware);
        // Must run before the row count is checked below, because it fills modelNames with zero or
        // one labels.
        loadConnectedModelInfo();
        if (modelNames.length > 0) {
            noDataView.setVisibility(View.GONE);
            // The adapter applies the app typeface to the closed view and to each drop-down row,
            // with white text in the drop-down. Counts and ids come straight from modelNames and
            // the row position.
            modelAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                    R.layout.spinner_item, modelNames) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    tv.setTypeface(RuntimeEnv.getInstance(getActivity()).getTypeface());
                    return view;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    tv.setTypeface(RuntimeEnv.getInstance(getActivity()).getTypeface());
                    tv.setTextColor(getResources().getColor(R.color.color_ffffff));
                    return view;
                }

                @Override
                public int getCount() {
                    return modelNames.length;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }
            };

            modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            modelSpinner.setAdapter(modelAdapter);
            modelSpinner.setOnItemSelectedListener(itemSelectedListener);
            // The download listener is attached only when a row exists. With no rows the button
            // stays disabled and the empty view is shown.
            downloadButton.setOnClickListener(downloadClickListener);
            downloadButton.setEnabled(true);
        } else {
            noDataView.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(false);
        }
        // Preselects the row whose label equals the connected model id. With no stored model
        // there are no rows and no adapter.
        if (modelAdapter != null && ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connected) {
            String ambaModelName = ambaConnection.getModelId().toString();
            for (int i = 0; i < modelAdapter.getCount(); i++) {
                String modelName = modelAdapter.getItem(i).toString();
                if (ambaModelName.equals(modelName)) {
                    modelSpinner.setPrompt(modelName);
                    modelSpinner.setSelection(i);
                    selectedModel = Enums.parseModel(modelName);
                }
            }
        }

        // mActivity is set up by the parent fragment class. The typeface is applied to the whole
        // inflated tree.
        Util.applyTypefaceRecursive((ViewGroup) v, RuntimeEnv.getInstance(mActivity).getTypeface());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows only the back button and hides the badge. This is redone on every resume, since
        // other screens share the title bar.
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        mTitlebar.setTitle(R.string.firmware_download);
    }

    /**
     * Cancelling the shared progress spinner does nothing here. Any request already in flight
     * still calls back later.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    final private AdapterView.OnItemSelectedListener itemSelectedListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Logger.v(logTag, "onItemSelected() index:" + pos + " id:" + id);
            String modelName = (String) modelAdapter.getItem(pos);
            onModelSelected(modelName);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Logger.v(logTag, "Spinner.onNothingSelected()");
        }
    };

    private final View.OnClickListener downloadClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no network the flow stops at a toast, and no spinner or size request is made.
            // Otherwise the spinner stays up until getFileSize dismisses it.
            Util.updateUIEvent();
            Logger.v(logTag, "Button.OnClickListener()");
            if (!com.jaltato.thinkwarecloud.util.Util.isNetworkConnected(getContext())) {
                Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext().getResources().getString(R.string.firmeare_download_failed_general));
                return;
            }
            ProgressDialogUtility.showProgressDialog(getContext(), FirmwareDownloadFrag.this);
            FirmwareManager.getInstance().requestFileSize(FirmwareDownloadFrag.this, false, selectedModel);
        }
    };

    /**
     * NoError shows a toast and goes straight to compareFirmwareVersion with no dialog. Every
     * other result opens a one-button message dialog. Only FileAlreadyExists runs the version
     * comparison when that dialog is confirmed; every other result just dismisses it.
     */
    private void showDownloadResult(FirmwareManager.DownloadResult result) {
        String mainText = "";
        String subText = null;
        Resources r = mActivity.getResources();
        switch (result) {
            case NoError:
                String msg = getResources().getString(R.string.msg_complete_download);
                Util.showToast(mActivity, msg);
                compareFirmwareVersion();
                return;

            case NoSpaceAvailable:
                mainText = r.getString(R.string.firmeare_download_failed_nospace);
                subText = r.getString(R.string.firmeare_download_failed_nospace_sub_msg);
                break;
            case Network:
                mainText = r.getString(R.string.firmeare_download_failed_network);
                break;
            case FileAlreadyExists:
                mainText = r.getString(R.string.firmeare_download_file_exists);
                subText = r.getString(R.string.connection_with_the_device_is_required_in_order_to_upgrade_with_the_latest_firmware);
                break;
            default:
                mainText = r.getString(R.string.firmeare_download_failed_general);
        }

        final MessageDialog dlg = new MessageDialog(mActivity);
        dlg.setTitle(R.string.firmware_download);
        dlg.setMainText(mainText);
        dlg.setSubCenterText(subText);
        dlg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dlg.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dlg.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1) {
                    if (result == FirmwareManager.DownloadResult.FileAlreadyExists) {
                        compareFirmwareVersion();
                    }
                    dialog.dismiss();
                }
                return true;
            }
        });
        dlg.show();
    }

    /**
     * Inserts a firmware notification row with the current time formatted as yyyyMMddHHmmss; for
     * example, 9:05:07 in the afternoon ends in "170507".
     */
    private void requestFirmwarePush(String modelName, String version) {
        EntryBase pushEntry = new PushFirmwareEntry();
        pushEntry.setValue("type", "00");
        pushEntry.setValue("title", modelName);
        pushEntry.setValue("message", getString(R.string.notification_firmware_title));
        pushEntry.setValue("dateTime", new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
        pushEntry.setValue("blackbox_model", modelName);
        pushEntry.setValue("firmware_version", version);
        pushEntry.setValue("is_new", "Y");
        databaseManager.requestDataBase(DatabaseManager.INSERT_NOTIFICATION, pushEntry);

    }

    /**
     * Same row as requestFirmwarePush, plus firmware_local_id. That field is written only when
     * localId is non-empty, so an empty id leaves the column out instead of storing an empty
     * value.
     */
    private void requestFirmwarePushWithLocalId(String modelName, String version, String localId) {
        EntryBase pushEntry = new PushFirmwareEntry();
        pushEntry.setValue("type", "00");
        pushEntry.setValue("title", modelName);
        pushEntry.setValue("message", getString(R.string.notification_firmware_title));
        pushEntry.setValue("dateTime", new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
        pushEntry.setValue("blackbox_model", modelName);
        pushEntry.setValue("firmware_version", version);
        if (!TextUtils.isEmpty(localId)) {
            pushEntry.setValue("firmware_local_id", localId);
        }
        pushEntry.setValue("is_new", "Y");
        databaseManager.requestDataBase(DatabaseManager.INSERT_NOTIFICATION, pushEntry);
    }

    /**
     * Walks down from the last index to 49 and deletes by each row's _id. For example, 52 rows
     * remove indices 51, 50 and 49, leaving 49 rows. Which rows count as oldest depends on the
     * order SELECT_NOTIFICATION returns.
     */
    private void deleteRecordsBeyondLimit(ArrayList<HashMap<String, String>> dataList) {
        for (int i = dataList.size() - 1; i > LAST_KEPT_INDEX; i--) {
            databaseManager.requestDataBase(DatabaseManager.DELETE_NOTIFICATION, dataList.get(i).get("_id"));
        }
    }

    /**
     * Called just before a new notification is inserted. With 50 stored rows, it trims to 49 and
     * the insert brings the count back to 50. With 49 rows nothing is deleted, so the list tops
     * out at 50.
     */
    private void trimOldRecords()
    {
        ArrayList<HashMap<String, String>> dataList = databaseManager.requestDataBase(DatabaseManager.SELECT_NOTIFICATION, null);
        if (null != dataList) {
            if (dataList.size() >= maxEntryCount) {
                deleteRecordsBeyondLimit(dataList);
            }
        }
    }

    /**
     * The label is normalised first because Enums.parseModel receives the resolved model string,
     * not the display text with its local-id suffix.
     */
    private void onModelSelected(String modelName) {
        Util.updateUIEvent();
        modelName = resolveModelName(modelName);
        selectedModel = Enums.parseModel(modelName);
        requestRecentVersion();
    }

    /**
     * Does nothing unless a camera is connected and it has a settings copy and stored firmware
     * rows for its model id. Each stored row whose version wins Util.compareToFirmwareVersion
     * against the camera's version, and whose local id matches the camera's, triggers an upgrade
     * prompt. That row is also recorded as a notification if none exists yet for that model and
     * version.
     */
    private void compareFirmwareVersion() {
        Logger.d("FirmwareUpdate", "compareFirmwareVersion");
        AmbaConnection ambaConnection = AmbaConnection.getInstance();
        if (ambaConnection.getConnectionState().equals(Enums.AmbaConnectionState.Connected)) {
            AmbaSetting sysInfo = ambaConnection.getSetting().getCopy();
            Logger.d("FirmwareUpdate", "Connected");
            if (sysInfo == null) return;

            ArrayList<HashMap<String, String>> dataList = DatabaseManager.getSingleton(mActivity).requestDataBase(DatabaseManager.SELECT_FIRMWARE, "name == " + "'" + ambaConnection.getModelId().toString() + "'");
            if (dataList == null || dataList.isEmpty()) {
                Logger.d("FirmwareUpdate", "DB null");
                return;
            }

            Logger.d("FirmwareUpdate", "DB size = " + dataList.size());

            for (int i = 0; i < dataList.size(); i++) {
            String dbVersion = dataList.get(i).get("version");
            String localId;
            try {
                // A missing local_id column comes back as null and not as an exception. The empty
                // check below then turns it into "0", so rows without an id match cameras
                // reporting local id 0.
                localId = dataList.get(i).get("local_id");
            } catch (Exception e) {
                localId = "";
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(localId)) {
                localId = "0";
            }

            String connectedLocalId = String.valueOf(sysInfo.get_local_id());
            String connectedVersion = sysInfo.get_version();
            // Every "v" is removed, so "v1.02" becomes "1.02" to match the unprefixed version
            // stored in the database.
            if (connectedVersion.contains("v"))
            {
                connectedVersion = connectedVersion.replace("v", "");
            }
            Logger.d("FirmwareUpdate", "dbversion = " + dbVersion + "\n" + "ConnectedVersion = " + connectedVersion);
            if (Util.compareToFirmwareVersion(connectedVersion, dbVersion) && TextUtils.equals(connectedLocalId, localId)) {
                    Logger.d("FirmwareUpdate", "askUpgrade");
                    // Looks for an existing notification for this model and version so the same
                    // firmware is recorded and broadcast only once. The upgrade prompt below still
                    // appears each time.
                    ArrayList<HashMap<String, String>> pushRows = databaseManager.requestDataBase(DatabaseManager.SELECT_NOTIFICATION, "blackbox_model == '" + ambaConnection.getModelId().toString() + "'" + " AND " + "firmware_version == '" + dbVersion + "'");
                    if (pushRows == null || pushRows.isEmpty()) {
                        trimOldRecords();
                        requestFirmwarePushWithLocalId(ambaConnection.getModelId().toString(), dataList.get(i).get("version"), dataList.get(i).get("local_id"));
                        // Tells other app components that a new firmware notification was stored.
                        getActivity().sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_PUSH"));
                    }
                    FirmwareManager.getInstance().askUpgrade(mActivity, false);
                }
            }
        }
    }

    /**
     * Builds the single label as "<name> (Local ID : <id>)"; for example, name F800 with id 3
     * gives "F800 (Local ID : 3)". No stored info leaves modelNames empty.
     */
    private MConnectedModelInfo loadConnectedModelInfo() {
        MConnectedModelInfo connectedModelInfo = null;
        try {
            connectedModelInfo = FirmwareManager.getInstance().getSPLastConnectedModelInfo(getContext());
            if (connectedModelInfo == null) {
                modelNames = new String[0];
                return null;
            }
            String modelName = connectedModelInfo.getModelName();
            String localId = connectedModelInfo.getLocalID();
            modelNames = new String[1];
            modelNames[0] = modelName + " (Local ID : " + localId + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectedModelInfo;
    }

    /**
     * The result is posted on the label's handler. The callback checks isAdded because the
     * fragment may be gone by the time the lookup finishes, and updateVersionInfo touches its
     * views. The spinner shown here is dismissed in updateVersionInfo.
     */
    private void requestRecentVersion() {
        Handler handler = firmwareInfoLabel.getHandler();
        FirmwareManager manager = FirmwareManager.getInstance();
        ProgressDialogUtility.showProgressDialog(getContext(), this);
        manager.requestRecentVersion(handler, selectedModel, new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    updateVersionInfo();
            }
        });
    }

    private void startFirmwareDownload() {
        final FirmwareManager firmwareManager = FirmwareManager.getInstance();
        final ProgressDialog dlg = new ProgressDialog(mActivity);
        dlg.setTitle(R.string.common_download);
        dlg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dlg.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dlg.setProgressTextVisible(true);
        // The back key and the Cancel button both end in cancelDownloading. Touching outside does
        // not cancel, so a stray tap cannot stop the download.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        Runnable onCancelFileDownload = new Runnable() {
            @Override
            public void run() {
                if (firmwareManager != null)
                    firmwareManager.cancelDownloading();
            }
        };
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.v(logTag, "ProgressDialog.onCancel");
                onCancelFileDownload.run();
            }
        });
        dlg.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1) {
                    Logger.v(logTag, "ProgressDialog.onButtonClick cancel");
                    onCancelFileDownload.run();
                }
                return true;
            }
        });
        dlg.setMainText(R.string.firmware_downloading);
        dlg.setProgressType(ProgressDialog.ProgressType.PROGRESS);
        dlg.show();
        // The listener uses the dialog it just showed. onResult hides it before reporting, so a
        // result dialog never sits under the progress dialog.
        firmwareManager.startDownload(firmwareInfoLabel.getHandler(), mActivity, selectedModel, new FirmwareManager.DownloadListener() {
            @Override
            public void onProgress(int currentSize, int totalSize) {
                try {
                    // Integer division truncates to whole kilobytes; for example, 3,145,728 of
                    // 10,485,760 bytes shows "3072KB" and "/10240KB".
                    int currentKb = currentSize / 1024;
                    int totalKb = totalSize / 1024;

                    // the bar counts bytes, the text shows kilobytes
                    ProgressBar percentProgress = dlg.getPercentProgress();
                    percentProgress.setMax(totalSize);
                    percentProgress.setProgress(currentSize);
                    dlg.setProgressText(String.valueOf(currentKb) + "KB", "/" + String.valueOf(totalKb) + "KB");

                } catch (Exception ex) {
                    Logger.w(logTag, Log.getStackTraceString(ex));
                }
            }

            @Override
            public void onNextDownloadReady(FirmwareManager firmwareManager, int index) {
                firmwareManager.startNextDownload();
            }

            @Override
            public void onResult(FirmwareManager.DownloadResult result, String filePath) {
                dlg.hide();
                showDownloadResult(result);
            }
        });
    }

    /**
     * An empty remote version disables the download button and shows the "no version" string in
     * place of a number. This also closes the spinner that requestRecentVersion opened.
     */
    private void updateVersionInfo() {
        Logger.d(logTag, "updateVersion()");
        FirmwareManager manager = FirmwareManager.getInstance();
        String newVersion = manager.getRemoteVersion(selectedModel);
        boolean enableDownloadBtn = true;
        if (TextUtils.isEmpty(newVersion)) {
            newVersion = mActivity.getString(R.string.str_firmware_version_no);
            enableDownloadBtn = false;
        } else {
            newVersion = String.format(getString(R.string.version), newVersion);
        }
        downloadButton.setEnabled(enableDownloadBtn);
        String text = String.format(getResources().getString(R.string.msg_newest_version), newVersion);

        firmwareInfoLabel.setText(text);
        ProgressDialogUtility.dismissProgressDialog();
    }

    @Override
    public void getFileSize(final int size) {
        final String strSize;
        if (size == 0) {
            strSize = "";
        } else if (size >= 1024 && size < 1024 * 1024 * 1024) {
            strSize = String.valueOf(size / 1024) + "KB";
        } else {
            strSize = String.valueOf(size) + "KB";
        }
        // The dialog is built on the UI thread, and only while the fragment is still attached.
        // BUTTON_2 starts the download, while BUTTON_1 just closes the prompt.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                FirmwareManager manager = FirmwareManager.getInstance();
                manager.getRemoteVersion(selectedModel);
                Resources r = mActivity.getResources();
                String downloadMsg = String.format(r.getString(R.string.confirm_firmware_download_fmt), strSize);
                String subText = r.getString(R.string.note_firmware_download);
                if (!isAdded()) {
                    Logger.v(logTag, "Fragment is not Added");
                    return;
                }
                final MessageDialog dlg = new MessageDialog(mActivity);
                dlg.setTitle(R.string.btn_confirm);
                dlg.setMainText(downloadMsg);
                dlg.setSubCenterText(subText);
                dlg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
                dlg.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.common_download);
                dlg.setListener(new DialogBase.DialogListener() {
                    @Override
                    public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                        if (buttonIndex == DialogBase.ButtonIndex.BUTTON_2) {
                            startFirmwareDownload();
                        }
                        return true;
                    }

                });
                dlg.show();
                // Closes the spinner opened by the download click, now that the confirmation
                // dialog has replaced it.
                ProgressDialogUtility.dismissProgressDialog();
            }
        });
    }
}
