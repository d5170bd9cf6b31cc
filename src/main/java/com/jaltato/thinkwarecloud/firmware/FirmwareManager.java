/*
 * Keeps firmware version data for each dashcam model, asks a remote service for the newest
 * firmware, and downloads firmware, safe-drive point files or lists of recorded files on
 * background threads. loadVersions and saveVersion keep the models list and the modelInfos map in
 * step with SharedPreferences. requestRecentVersion starts a VersionRequestThread, whose JSON
 * result is posted to a Handler, applied in onResult and followed by the caller's callback.
 * startDownload then runs a DownloadThread that streams the file and posts progress and results
 * back through postProgress, postResult and postDownloadStatus. A firmware model needs a finished
 * version request before startDownload, or it reports NoVersion. The currentDownload,
 * downloadContext, modelName, firmwareVersion and localId fields are shared between calls, and
 * setFirmwareDatabase reads the values the latest calls left in them.
 */
package com.jaltato.thinkwarecloud.firmware;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.network.entry.FirmwareEntry;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FirmwareManager {
    /**
     * Size reported to an IFileSizeListener when a FileSizeThread look-up fails.
     */
    public static final int SEND_FILE_SIZE = 0;
    public static String getFileSize;
    /**
     * Set together with the singleton in getInstance; DownloadThread.run and setFirmwareDatabase
     * read it, so getInstance must have run before either is used.
     */
    private static DatabaseManager databaseManager;
    /**
     * Created lazily on the first getInstance call.
     */
    private static FirmwareManager instance = null;
    private final static String TAG = FirmwareManager.class.getSimpleName();

    /**
     * Preferences file that holds the recent-model list, each model's version and local id, and
     * the last downloaded file paths.
     */
    static final String PREFS_DEVICE_NAME = "PREFS_DEVICE"; // 연결된 ModeL 정보 저장 설정 이름
    /**
     * Holds the path of the last firmware file saved by saveDownloadPath.
     */
    static final String PREFS_KEY_DOWNLOAD_FILENAME_KEY = "PREFS_KEY_DOWNLOAD_FILENAME";
    /**
     * Holds the path of the last safe-drive file saved by saveDownloadPath.
     */
    static final String PREF_SAFE_DRIVE_FILENAME_KEY = "PREF_SAFE_DRIVE_FILENAME";

    //최근에 마지막으로 연결된 디바이스의 정보 저장하기 위한 SharedPreferences.
    private static final String PREFS_CONNECTED_MODEL_INFO_NAME = "PREFS_CONNECTED_MODEL_INFO";
    /**
     * Holds a ';'-joined model list with the most recent first; saveVersion writes it and
     * loadVersions reads it.
     */
    private static final String PREFS_KEY_RECENT_MODELS_KEY = "PREFS_KEY_RECENT_MODELS";
    /**
     * Joined with model.toString() to build a per-model key, so each model has its own version
     * entry.
     */
    private static final String MODEL_VERSION_KEY_PREFIX = "MODEL_VERSION_KEY_";
    /**
     * Joined with model.toString() to build the per-model local id key, stored as an int.
     */
    private static final String MODEL_LOCAL_ID_KEY_PREFIX = "MODEL_LOCAL_ID_KEY_";
    private static final String CONNECTED_MODEL_INFO_PREFIX = "CONNECTED_MODEL_INFO_";
    /**
     * Holds one "model;version;localId" string for the most recently connected device only.
     */
    private static final String LAST_CONNECTED_MODEL_INFO_KEY = "LAST_CONNECTED_MODEL_INFO";
    private static final boolean ENABLED = true;

    private static final String URL_FIRMWARE_VERSION_TEST = "https://www.vendor.example/link/DashCam/GetFirmVer_Test.asp";
    /**
     * Default base for the version query; the system property firmware.version.url replaces it
     * when set.
     */
    private static final String URL_FIRMWARE_VERSION = "https://www.vendor.example/link/DashCam/GetFirmVer.asp";
    private static final String URL_FIRMWARE_VERSION_LEGACY = "https://www.vendor.example/link/DashCam/GetFirmVer.asp";
    /**
     * The %d is filled with the device local id; the system property safe.drive.url replaces the
     * whole format when set.
     */
    private static final String URL_SAFE_GUIDE_POINT_FORMAT = "https://download2.mapvendor.example/dashcam/driveinfo/%d/smartguidepoint.dx2";

    private static final long TIMEOUT_MS = 60000;
    /**
     * Chunk size of 64 KiB, used for both file downloads and the version JSON read.
     */
    private static final int  BUFFER_SIZE = 65536;
    /**
     * Query parameter names in the version URL, which takes the form
     * ?ModelNm=<name>_<localId>&FileType=zip.
     */
    private static final String MODEL_NAME_KEY = "ModelNm";

    private static final String FILE_TYPE_KEY = "FileType";
    /**
     * modelName is set by startDownload, and firmwareVersion and localId by onResult;
     * setFirmwareDatabase writes whichever values were set last.
     */
    private String modelName = "";
    private String firmwareVersion = "";
    private String localId = "";


    /**
     * Returns null when nothing is stored or when the string splits into fewer than three fields;
     * for example, "ModelA;1.02;7" gives model "ModelA", version "1.02" and local id "7".
     */
    public MConnectedModelInfo getSPLastConnectedModelInfo(Context context){
        String savedInfo = "";

        savedInfo = readLastConnectedInfo(context);

        if (TextUtils.isEmpty(savedInfo)) {
            return null;
        }

        String fields[] = savedInfo.split(";");

        MConnectedModelInfo info = null;
        if (fields.length > 2) {
            info = new MConnectedModelInfo(fields[0], fields[1], fields[2], true);
        }

        return info;
    }



    /**
     * Overwrites the single stored entry each time; a value that contains ';' shifts the fields
     * that getSPLastConnectedModelInfo reads back.
     */
    public void setLastConnectedModelInfo(Context context, String modelName, String version, String localId) {



        //최신의 모델만 저장한다.
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_CONNECTED_MODEL_INFO_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // The left operand is a String, so the char ';' is appended as text, not added as a
            // number.
            String savedInfo = modelName + ';' + version + ';' + localId;
            editor.putString(LAST_CONNECTED_MODEL_INFO_KEY, savedInfo);
            // commit writes synchronously, so the value can be read back at once from the same
            // thread.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the key is missing or the read throws, and callers treat that as no saved
     * device.
     */
    private String readLastConnectedInfo(Context context) {
        String savedInfo = "";
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_CONNECTED_MODEL_INFO_NAME, Context.MODE_PRIVATE);
            savedInfo = settings.getString(LAST_CONNECTED_MODEL_INFO_KEY, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return savedInfo;
    }

    /**
     * The context for the whole execution.
     */
    public class DownloadContext {
        ArrayList<AmbaFile> files;
        int currentIndex;
        DownloadListener listener;

        /**
         * currentIndex counts files already finished, because postResult increments it once per
         * completed file.
         */
        public int getIndex() {
            return currentIndex;
        }
    }

    /**
     * Handler used for posting download progress.
     */
    private Handler handler = new Handler();

    /**
     * The current download thread. For now, there should be only one thread.
     */
    private DownloadThread currentDownload;
    /**
     * Set only by the list form of startDownload and passed by startNextDownload to each new
     * DownloadThread.
     */
    private Context context;
    /**
     * Non-null only while a file list is being downloaded; postResult uses it to tell list runs
     * from single downloads.
     */
    public DownloadContext downloadContext;

    /* ============================================================================================== */

    static class ModelVersionInfo {
        /**
         * Filled from FirmVer in onResult and reset to null when RCode is not 1; startDownload
         * refuses non-Safe models while it is null.
         */
        String remoteVersion;
        /**
         * Version saved on the phone for this model, from preferences or from saveVersion; null
         * for a default or new entry.
         */
        String localVersion;
        /**
         * Stamped with the current time on each requestRecentVersion call.
         */
        long lastCheckTime;
        int localIdValue;
        Enums.AmbaModel model;            // maybe now we don't need this.
        /**
         * Download URL from FirmUrl in the version response; null until a successful onResult.
         */
        String firmwareUrl;

        /**
         * Leaves remoteVersion and firmwareUrl null and lastCheckTime 0 until a version request
         * fills them.
         */
        ModelVersionInfo(String locVer, int localIdVal) {
            localVersion = locVer;
            localIdValue = localIdVal;
        }
    }

	/* ============================================================================================== */

    private Upgrader upgrader;
    /**
     * Model order, with index 0 the most recent; getModelAt reads it with a one-based index.
     */
    private ArrayList<Enums.AmbaModel> models = new ArrayList<Enums.AmbaModel>();
    /**
     * Per-model version data; version requests and the download checks read and write entries by
     * model key.
     */
    private HashMap<Enums.AmbaModel, ModelVersionInfo> modelInfos = new HashMap<Enums.AmbaModel, ModelVersionInfo>();

	/* ============================================================================================== */

    public interface DownloadListener {
        /**
         * progress is the running byte count; total is the server's content length, which is -1
         * when the response gives none.
         */
        void onProgress(int progress, int total);

        /**
         * This is called when the download is done.
         * result = NoError implies the download was proceeded normally.
         */
        void onResult(DownloadResult result, String filePath);

        /**
         * Called after each file of a list except the last; the list advances only when
         * startNextDownload is called again.
         */
        void onNextDownloadReady(FirmwareManager mgr, int index);
    }

    /**
     * Used by requestSafeVersion; true means a 206 partial response was read to the end, and the
     * callback runs on the worker thread.
     */
    public interface VersionCompareListener {
        void onResult(boolean result);
    }

    public enum DownloadResult {
        /**
         * Types of download result. Do not change the order of items below.
         */
        NoError,

        /**
         * The download failed because the asked model has no version info.
         */
        NoVersion,

        /**
         * The download failed because another download is being proceeded.
         */
        AlreadyDownloading,

        /**
         * Error occurred on many sources, including network error, file IO
         * error, and etc.
         */
        Network,

        /**
         * Such file already exist.
         */
        FileAlreadyExists,

        /**
         * The device has no enough space to save the file to be downloaded.
         */
        NoSpaceAvailable,

        /**
         * The count of the result type. Not to be used as result.
         */
        Count
    }

	/* ============================================================================================== */

    public static FirmwareManager getInstance() {
        // The first call also fetches the database singleton with the application context, which
        // DownloadThread and setFirmwareDatabase depend on.
        if (instance == null) {
            instance = new FirmwareManager();
            databaseManager = DatabaseManager.getSingleton(DashcamApplication.getContext());
        }

        return instance;
    }

	/* ============================================================================================== */

    public boolean askUpgrade(Context context, boolean force) {
        // Replaces any earlier Upgrader, shows its popup and always returns true.
        upgrader = new Upgrader(context, force);
        upgrader.showUpgradePopup();

        return true;
    }

    /**
     * Same as the two-argument form, but passes the click listener on to the Upgrader.
     */
    public boolean askUpgrade(Context context, boolean force, DialogInterface.OnClickListener listener) {
        upgrader = new Upgrader(context, force, listener);
        upgrader.showUpgradePopup();

        return true;
    }

    private void releaseUpgrader() {
        upgrader = null;
    }

	/* ============================================================================================== */

    public void loadVersions(Context context) {
        // Rebuilds the in-memory list from preferences, skipping tokens that parse to UnknownModel
        // and models without a stored version. Entries are appended without clearing models, so a
        // second call adds the same models again.
        SharedPreferences settings = context.getSharedPreferences(PREFS_DEVICE_NAME, Context.MODE_PRIVATE);

        String modelStr = settings.getString(PREFS_KEY_RECENT_MODELS_KEY, "");
        String[] tokens = modelStr.split(";");
        for (String token : tokens) {
            Enums.AmbaModel model = Enums.parseModel(token);
            if (model == Enums.AmbaModel.UnknownModel) {
                Logger.w(TAG, "Unknown Model: " + model);
            } else {
                String modelName = model.toString();
                String version = settings.getString(MODEL_VERSION_KEY_PREFIX + modelName, null);
                if (version != null) {
                    // A model with a version but no stored local id gets 0.
                    int localId = settings.getInt(MODEL_LOCAL_ID_KEY_PREFIX + modelName, 0);
                    modelInfos.put(model, new ModelVersionInfo(version, localId));
                    models.add(model);
                    Logger.w(TAG, "Model version loaded for: " + model + " / " + version);
                } else {
                    Logger.w(TAG, "Version not loaded for model : " + model);
                }
            }
        }

        // When nothing loads, DEFAULT_MODEL is added with a null version, so getModelCount returns
        // at least 1 afterwards.
        if (modelInfos.size() == 0) {
            Enums.AmbaModel defaultModel = Enums.DEFAULT_MODEL;
            modelInfos.put(defaultModel, new ModelVersionInfo(null, 0));
            models.add(defaultModel);
            Logger.w(TAG, "No Model version loaded");
        }
    }

    /**
     * Moves the model to the front of the recent list and persists the list, the version and the
     * local id. For example, with models [A, B], saving B gives [B, A] and stores "B;A".
     */
    public void saveVersion(Context context, Enums.AmbaModel model, String ver, int localId) {
        String oldVersion = getLocalVersion(model);
        // A null old version never matches, so a model with no saved version is always written.
        if (oldVersion != null && oldVersion.equals(ver)) {
            Logger.w(TAG, "Same version. Not saving for: " + model + " / " + ver);
            return;
        }

        models.remove(model);
        // remove followed by add(0) keeps each model in the list once, placed first.
        models.add(0, model);
        ModelVersionInfo info = modelInfos.get(model);

        if (info == null) {
            info = new ModelVersionInfo(ver, localId);
        } else {
            info.localVersion = ver;
            info.localIdValue = localId;
        }
        modelInfos.put(model, info);

        // The builder starts null so that ';' goes only between names; models holds at least the
        // model just added, so the builder is non-null by the time toString is called.
        StringBuilder builder = null;
        for (Enums.AmbaModel loopModel : models) {
            if (builder == null) {
                builder = new StringBuilder();
            } else {
                builder.append(';');
            }

            builder.append(loopModel.toString());
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_DEVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_RECENT_MODELS_KEY, builder.toString());

        String modelName = model.toString();
        editor.putString(MODEL_VERSION_KEY_PREFIX + modelName, ver);
        editor.putInt(MODEL_LOCAL_ID_KEY_PREFIX + modelName, localId);
        Logger.w(TAG, "Model version saved for: " + model + " / " + ver + " / " + localId);
        editor.commit();
    }

	/* ============================================================================================== */

    public void cancelDownloading() {
        if (currentDownload != null) {
            currentDownload.cancel();
            currentDownload = null;
        }
    }

    /**
     * Returns null for an unknown model and for a model with no successful version response.
     */
    public String getFirmwareUrl(Enums.AmbaModel model) {
        ModelVersionInfo info = modelInfos.get(model);
        if (modelInfos.get(model) == null) {
            return null;
        } else {
            return info.firmwareUrl;
        }
    }

    public String getLocalVersion(Enums.AmbaModel model) {
        ModelVersionInfo info = modelInfos.get(model);
        if (info == null) {
            return null;
        } else {
            return info.localVersion;
        }
    }

    /**
     * The index is one-based: 1 returns models[0], and 0 throws IndexOutOfBoundsException.
     */
    public Enums.AmbaModel getModelAt(int index) {
        return models.get(index - 1);
    }

    public int getModelCount() {
        return models.size();
    }

    public String getRemoteVersion(Enums.AmbaModel model) {
        ModelVersionInfo info = modelInfos.get(model);
        if (modelInfos.get(model) == null) {
            return null;
        } else {
            return info.remoteVersion;
        }
    }

    /**
     * Returns true only when the server version is higher than the device's driving guide version.
     * The server string must have at least three numeric parts, or parsing throws. For example,
     * device 0x01020300 gives "1.02.03", which becomes [1, 2, 3]; against server "1.2.4" the third
     * part 3 < 4 returns true.
     */
    public boolean compareToVersion(String serverVersion) {
        if (TextUtils.isEmpty(serverVersion)) {
            return false;
        }
        // 단말의 버전
        int localVer = AmbaConnection.getInstance().getSetting().getCopy().get_driving_guide_version();
        // Only the top three bytes of the packed int are used; zero padding such as "02" still
        // parses to 2.
        String localVerStr = String.format("%d.%02d.%02d", (localVer & 0xff000000) >> 24,
                (localVer & 0x00ff0000) >> 16, (localVer & 0x0000ff00) >> 8);

        // 버전 번호를 비교한다.
        String[] localVersionDigits = localVerStr.split("\\.");
        String[] serverVersionDigits = serverVersion.split("\\.");
        // Equal versions reach the end of the loop and return false.
        boolean isUpdatable = false;
        for (int i = 0; i < localVersionDigits.length; i++) {
            if (Integer.parseInt(localVersionDigits[i]) < Integer.parseInt(serverVersionDigits[i])) {
                isUpdatable = true;
                break;
            }
            if (Integer.parseInt(localVersionDigits[i]) > Integer.parseInt(serverVersionDigits[i])) {
                break;
            }
        }
        return isUpdatable;
    }

    /**
     * Reads bytes 4 to 6 of the safe-drive file for the device's local id and stores them as a
     * version string in RuntimeEnv. Only a 206 Partial Content reply counts as success.
     */
    class VersionCheckThread extends Thread {
        private final VersionCompareListener listener;

        public VersionCheckThread(VersionCompareListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            String versionHex = null;

            try {
                int local_id = AmbaConnection.getInstance().getSetting().get_local_id();

                String url = String.format(System.getProperty("safe.drive.url", URL_SAFE_GUIDE_POINT_FORMAT), local_id);

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

                conn.setRequestMethod("GET");
                // Range bounds are inclusive, so 4-6 is three bytes, which matches the three-byte
                // buffer below.
                conn.setRequestProperty("Range", "bytes=4-6");// 헤더는 4~6번째 가져옴
                conn.setConnectTimeout(10000);
                conn.setUseCaches(false);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
                {
                    InputStream is = conn.getInputStream();

                    byte[] buffer = new byte[3];
                    // Each chunk read is converted to hex and applied, so the last chunk decides
                    // the stored version.
                    while (is.read(buffer) > 0) {
                        versionHex = com.jaltato.thinkwarecloud.util.Util.byteArrayToHex(buffer);
                        applyServerSafeVersion(versionHex, listener);
                    }
                } else {
                    conn.disconnect();
                    // Any status other than 206 reports false without storing a version.
                    listener.onResult(false);
                    return;
                }

                conn.disconnect();
                listener.onResult(true);
                return;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after an exception; success returns earlier.
            listener.onResult(false);
        }
    }

    /**
     * Splits a six-character hex string into three two-character fields. versionCnt is 4, so
     * thirdNo is substring(4) and secondNo is substring(2, 4). For example, "010203" gives 1, 2
     * and 3, stored as "1.2.3".
     */
    private void applyServerSafeVersion(String version, VersionCompareListener listener) {
        final int versionCnt = version.length() - 2;

        String thirdNo = version.substring(versionCnt);
        String secondNo = version.substring(version.length() - versionCnt, versionCnt);

        int first = Integer.parseInt(version.substring(0, 2), 16);
        int second = Integer.parseInt(secondNo, 16);
        int third = Integer.parseInt(thirdNo, 16);

        String serverSafeVersion = String.format("%d.%d.%d", first, second, third);

        RuntimeEnv.getInstance(DashcamApplication.getContext()).setServerSafeVersion(serverSafeVersion);
    }

    /**
     * Returns at once; the result arrives later through the listener on the worker thread.
     */
    public void requestSafeVersion(final VersionCompareListener listener) {
        VersionCheckThread thread = new VersionCheckThread(listener);
        thread.start();

    }

    /**
     * Looks up the firmware URL now, so a model with no version result passes a null URL to the
     * thread.
     */
    public void requestFileSize(final IFileSizeListener listener, boolean isSafe, Enums.AmbaModel model) {
        FileSizeThread thread = new FileSizeThread(listener, isSafe, getFirmwareUrl(model));
        thread.start();
    }

    /**
     * Sends a request and reports the Content-Length. Either the safe-drive URL for the current
     * local id or the given firmware URL is used, chosen by isSafe. Callbacks run on this worker
     * thread.
     */
    class FileSizeThread extends Thread {
        private final IFileSizeListener listener;
        private final boolean isSafe;
        private final String firmwareUrl;

        public FileSizeThread(IFileSizeListener listener, boolean isSafe, String firmwareUrl) {
            this.listener = listener;
            this.isSafe = isSafe;
            this.firmwareUrl = firmwareUrl;
        }

        @Override
        public void run() {

            URL url = null;

            try {

                if (isSafe) {
                    int local_id = AmbaConnection.getInstance().getSetting().get_local_id();
                    String safeUrlStr = String.format(System.getProperty("safe.drive.url", URL_SAFE_GUIDE_POINT_FORMAT), local_id);

                    url = new URL(safeUrlStr);
                } else {
                    url = new URL(firmwareUrl);
                }

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000); // 10 Sec
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Content-Length may be -1 when the server does not send it, and that value is
                    // passed on as it is.
                    int fileSize = conn.getContentLength();

                    if (listener != null) {
                        // A listener that is no longer on screen gets no callback.
                        if (!isListenerShown()) {
                            return;
                        }
                        listener.getFileSize(fileSize);
                    }

                    conn.disconnect();
                } else {
                    // A non-200 status is thrown as MalformedURLException so it shares the failure
                    // path below: a toast, then SEND_FILE_SIZE.
                    throw new MalformedURLException("NO HTTP 200 OK");
                }
            } catch (MalformedURLException e) {
                Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext()
                        .getResources().getString(R.string.firmeare_download_failed_general));
                e.printStackTrace();

                sendFailedSize();
            } catch (IOException e) {
                Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext()
                        .getResources().getString(R.string.firmeare_download_failed_general));
                e.printStackTrace();
                // An IO failure shows both the general download-failed toast and the network-error
                // toast.
                Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext().getResources().getString(R.string.network_error_noti));

                sendFailedSize();
            }
        }

        /** A failed look-up reports SEND_FILE_SIZE to a listener that is still on screen. */
        private void sendFailedSize() {
            if (listener != null && isListenerShown()) {
                listener.getFileSize(SEND_FILE_SIZE);
            }
        }

        /** False once a fragment listener is detached or an activity listener is finishing. */
        private boolean isListenerShown() {
            if (listener instanceof Fragment) {
                return ((Fragment) listener).isAdded();
            } else if (listener instanceof Activity) {
                return !((Activity) listener).isFinishing();
            }
            return true;
        }
    }

    /**
     * Skips F200 and F800PRO entirely, so their callback never runs. For other models it records
     * the check time, picks a local id and starts a VersionRequestThread; the callback runs on the
     * handler's thread after onResult.
     */
    public void requestRecentVersion(Handler handler, Enums.AmbaModel model, Runnable callback) {
        if (model == Enums.AmbaModel.DVR_F200 || model == Enums.AmbaModel.DVR_F800PRO) {
            return;
        }
        ModelVersionInfo info = modelInfos.get(model);
        if (info == null) {
            info = new ModelVersionInfo(null, 0);
            modelInfos.put(model, info);
        }

        info.lastCheckTime = System.currentTimeMillis();

        AmbaConnection aconn = AmbaConnection.getInstance();
        int local_id = 0;

        // A live connection supplies the local id and is also saved as the last connected device.
        // Otherwise the saved entry is used, and with no saved entry the id stays 0.
        if (aconn.getConnectionState().equals(Enums.AmbaConnectionState.Connected)) {
            local_id = aconn.getSetting().get_local_id();
            setLastConnectedModelInfo(DashcamApplication.getContext(), aconn.getModelId().toString(), aconn.getSetting().get_version(), String.valueOf(local_id));
        } else {
            MConnectedModelInfo lastConnectedModelInfo = getSPLastConnectedModelInfo(DashcamApplication.getContext());

            if (lastConnectedModelInfo != null) {
                // Throws NumberFormatException if the saved local id field is not numeric.
                local_id = Integer.parseInt(lastConnectedModelInfo.getLocalID());
            }
        }

        VersionRequestThread vt = new VersionRequestThread();
        vt.localId = local_id;
        vt.handler = handler;
        vt.model = model;
        vt.modelName = model.toString();
        vt.callback = callback;
        vt.start();
    }

    /**
     * Starts a single-file download. Clearing downloadContext makes postResult treat the result as
     * a single download. A firmware model needs a remoteVersion from onResult and is refused while
     * another download runs. The Safe model builds its URL from the local id and needs no version
     * lookup.
     */
    public void startDownload(Handler handler, Context context, Enums.AmbaModel model, DownloadListener listener) {
        if (downloadContext != null) {
            downloadContext = null;
        }

        ModelVersionInfo info = modelInfos.get(model);
        modelName = model.toString();
        if (info != null && info.remoteVersion != null) {
            // There is already downloading
            if (currentDownload != null) {
                Logger.e(TAG, "Entry is null");
                postDownloadStatus(handler, DownloadResult.AlreadyDownloading, listener);
                return;
            }

            // Copied into firmwareVersion because deleteOldFiles and setFirmwareDatabase read it
            // when this download finishes.
            firmwareVersion = info.remoteVersion;
            currentDownload = new DownloadThread(handler, context, model,  listener, info.firmwareUrl);
            currentDownload.start();
        } else if (model.equals(Enums.AmbaModel.Safe)) {
            int localId = AmbaConnection.getInstance().getSetting().get_local_id();
            String firmwareUrlSafe = String.format(System.getProperty("safe.drive.url", URL_SAFE_GUIDE_POINT_FORMAT), localId);

            // This branch has no currentDownload check, so it replaces any running thread
            // reference.
            currentDownload = new DownloadThread(handler, context, model,  listener, firmwareUrlSafe);
            currentDownload.start();

        } else {
            Logger.e(TAG, "Entry is null");
            postDownloadStatus(handler, DownloadResult.NoVersion, listener);
            return;
        }
    }

    /**
     * Downloads files[currentIndex] of the active list as model Remote, using the handler and
     * context stored by the list form of startDownload. Each guard only logs and returns, so the
     * listener is not told.
     */
    public void startNextDownload() {
        if (downloadContext == null) {
            Logger.e(TAG, "downloadContext is null on downloadNextFile(). This is a bug!!");
            return;
        }

        if (downloadContext.files == null) {
            Logger.e(TAG, "downloadContext.files is null on downloadNextFile(). This is a bug!!");
            return;
        }

        int count = downloadContext.files.size();
        if (downloadContext.currentIndex >= count) {
            Logger.e(TAG, "Canceled?. This is a bug??");
            return;
        }

        String firmwareUrl = downloadContext.files.get(downloadContext.currentIndex).recordDownUrl;
        // Remote means postResult saves no path and writes no firmware row; unless the URL's file
        // name says otherwise, the file goes to the video directory.
        Enums.AmbaModel model = Enums.AmbaModel.Remote;

        currentDownload = new DownloadThread(handler, context, model, downloadContext.listener, firmwareUrl);
        currentDownload.start();
    }

    /**
     * Replaces the manager's handler and context, which later startNextDownload calls reuse. An
     * empty list makes startNextDownload return at once (0 >= 0), and no callback follows.
     */
    public void startDownload(Handler handler, Context context, ArrayList<AmbaFile> files, DownloadListener listener) {
        this.handler = handler;
        this.context = context;

        downloadContext = new FirmwareManager.DownloadContext();
        downloadContext.files = files;
        downloadContext.currentIndex = 0;
        downloadContext.listener = listener;

        startNextDownload();
    }

	/* ============================================================================================== */
	/* Private */

    private void postDownloadStatus(Handler handler, final DownloadResult result, final DownloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentDownload = null;
                listener.onResult(result, "");
            }
        });

    }

    /**
     * Posts once per chunk read, so the listener sees every update on the handler's thread.
     */
    protected void postProgress(DownloadThread thread, final int progress, final int total) {
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                thread.listener.onProgress(progress, total);
            }
        });
    }

    /**
     * Applies a finished download on the handler's thread: it saves the file path and firmware
     * row, then either ends the run or signals the next list item.
     */
    protected void postResult(DownloadThread thread) {
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                // A thread that was canceled or replaced still posts its result; this check drops
                // it.
                if (currentDownload != thread) {
                    Logger.e(TAG, "postResult(), Thread is not current one. Ignoring.");
                    return;
                }

                if (thread.model != Enums.AmbaModel.Remote) {
                    thread.saveDownloadPath();
                }

                // Only real firmware models write a firmware row; Safe and Remote downloads do
                // not.
                if (thread.model != Enums.AmbaModel.Safe && thread.model != Enums.AmbaModel.Remote) {
                    FirmwareManager.this.setFirmwareDatabase();
                }

                if (FirmwareManager.this.downloadContext != null) {
                    FirmwareManager.this.downloadContext.currentIndex++;

                    // For example, with three files the third result makes currentIndex 3, equal
                    // to the size, so NoError is reported and the list context is cleared.
                    if (FirmwareManager.this.downloadContext.currentIndex == FirmwareManager.this.downloadContext.files.size()) {
                        currentDownload = null;
                        thread.listener.onResult(DownloadResult.NoError, "");
                        FirmwareManager.this.downloadContext = null;
                    } else {
                        // currentDownload still points at the finished thread until
                        // startNextDownload replaces it.
                        thread.listener.onNextDownloadReady(FirmwareManager.getInstance(), FirmwareManager.this.downloadContext.currentIndex);
                    }
                } else {
                    currentDownload = null;
                    thread.listener.onResult(DownloadResult.NoError, "");
                }
            }
        });
    }

    /**
     * The background worker thread to request and download the version info or
     * file.
     */
    class DownloadThread extends Thread {
        /**
         * All fields are fixed at construction, so each download target is tied to one thread.
         */
        private final Handler handler;
        private final Context context;
        private final DownloadListener listener;
        private final String url;
        private final Enums.AmbaModel model;

        /**
         * Target file, set in run and read after posting by saveDownloadPath and deleteOldFiles.
         */
        private File file;
        /**
         * Kept so that cancel, called from another thread, can disconnect the stream that is open.
         */
        private HttpURLConnection connection;
        /**
         * Cleared by cancel and checked before each chunk read and again after the loop.
         */
        private boolean running;

        public DownloadThread(Handler handler, Context context, Enums.AmbaModel model, DownloadListener listener, String url) {
            this.handler = handler;
            this.context = context;
            this.model = model;
            this.listener = listener;
            this.url = url;
            running = true;
        }

        /**
         * Cuts the current download's path at its file name to get the folder, then deletes each
         * regular file in that folder whose path lacks firmwareVersion. For example, with version
         * "1.0.5", fw_1.0.4.zip is removed and fw_1.0.5.zip is kept; subfolders are left alone.
         * listFiles returns null when the folder is missing.
         */
        public void deleteOldFiles(){
            String fileDir = FirmwareManager.this.currentDownload.file.getPath();
            String fileName = file.getName();

            int index = fileDir.indexOf(fileName);
            fileDir = fileDir.substring(0,index);

            File folder = new File(fileDir);
            Logger.d(TAG, "fileDir = " + fileDir);
            File[] listFile = folder.listFiles();

            for (int i=0; i<listFile.length;i++){
                if (!listFile[i].isDirectory()) {
                    if (!listFile[i].getPath().contains(FirmwareManager.this.firmwareVersion)) {
                        File file = new File(listFile[i].getPath());
                        file.delete();
                        Logger.d(TAG, "deleted file = " + listFile[i].getPath());
                    }
                    Logger.d(TAG, "folder filelist = " + listFile[i].getPath());
                }
            }
        }

        /**
         * Keeps a single path per kind: one for safe-drive files and one for everything else, each
         * overwritten on every save.
         */
        public void saveDownloadPath() {
            SharedPreferences settings = context.getSharedPreferences(PREFS_DEVICE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if (model == Enums.AmbaModel.Safe) {
                editor.putString(PREF_SAFE_DRIVE_FILENAME_KEY, file.getPath());
            } else {
                editor.putString(PREFS_KEY_DOWNLOAD_FILENAME_KEY, file.getPath());
            }

            editor.commit();
        }

        /**
         * Called from another thread. Disconnecting makes a blocked read fail, and run then
         * deletes the partial file without posting any status, so a canceled download gets no
         * listener callback.
         */
        public void cancel() {
            Logger.w(TAG, "Cancel Download!!");
            running = false;

            // If some resource(ex connection) doesn't get closed immediately, disconnect it here.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        /**
         * Picks a folder from the URL's file name, checks an existing copy against the database,
         * checks free space, then streams to the file. Any exception deletes the target file.
         */
        @Override
        public void run() {
            File folder = null;

            try {
                String storPath = AmbaFile.getFirmwareDir(); // root firmware path
                String remotePath = AmbaFile.getVideoDir();
                folder = new File(storPath);

                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // File is used only to take the last path segment of the URL as the file name.
                File f = new File(url);
                String urlName = f.getName();
                if (urlName.contains(model.toString().toLowerCase())) {
                    folder = new File(storPath + model);
                } else if (urlName.contains("smart")) {
                    folder = new File(storPath + "safedrive");
                } else if (model.toString().equals("Remote")) {
                    folder = new File(remotePath);
                } else {
                    folder = new File(storPath);
                }

                if (!folder.exists()) {
                    // mkdir creates a single level; it works because storPath was created with
                    // mkdirs above.
                    folder.mkdir(); // creating a single directory
                }

                String savePath = folder + "/" + f.getName();
                file = new File(savePath);

                // For an existing non-Safe file, FileAlreadyExists is posted unless every database
                // row for the model has the same name and Util.compareToFirmwareVersion(stored,
                // fetched) returns true. With no rows, the file is downloaded again over it.
                if (file.exists() && model != Enums.AmbaModel.Safe) {
                    String databaseCondition = "name == \'" + model + "\'";
                    ArrayList<HashMap<String, String>> resultList = databaseManager.requestDataBase(DatabaseManager.SELECT_FIRMWARE, databaseCondition);
                    if (resultList.size() != 0) {
                        for (int i = 0; i < resultList.size(); i++) {
                            String firmwareName = resultList.get(i).get("name");
                            String firmwareVersion = resultList.get(i).get("version");

                            if (!TextUtils.equals(firmwareName, model.toString())
                                    || !Util.compareToFirmwareVersion(firmwareVersion, FirmwareManager.this.firmwareVersion)) {
                                postDownloadStatus(handler, DownloadResult.FileAlreadyExists, listener);
                                return;
                            }
                        }
                    }

                }

                // Free space is measured on the firmware root, even for Remote files written to
                // the video directory.
                long avail = AmbaFile.getAvailableBytes(storPath);

                Logger.v(TAG, "Opening file for write: " + file);

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000); // 10 Sec
                connection.setUseCaches(false);

                int size = connection.getContentLength();
                int resp = connection.getResponseCode();

                if (resp == HttpURLConnection.HTTP_OK) {
                    // Requires five times the file size free; for example, a 20 MB file needs 100
                    // MB. A size of -1 or 0 skips the check.
                    if (size > 0 && avail < size * 5) {
                        postDownloadStatus(handler, DownloadResult.NoSpaceAvailable, listener);
                        return;
                    }

                    file.createNewFile();
                    // append is false, so an existing file is truncated before writing.
                    FileOutputStream fos = new FileOutputStream(file, false);

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int nread;
                    int read = 0;
                    // Cancel takes effect at the next chunk boundary at the latest.
                    while (running && (nread = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, nread);
                        read += nread;
                        postProgress(this, read, size);
                    }

                    Logger.w(TAG, "Download Done. Loop=" + running);

                    // The stream is closed before postResult, so the result handler sees the
                    // complete file.
                    fos.close();
                    if (running) {
                        // Download has been finished.
                        postResult(this);
                    } else {
                        // Routes a canceled loop into the catch below, which deletes the partial
                        // file.
                        throw new Exception("Canceled");
                    }
                } else {
                    throw new Exception("NO HTTP 200 OK");
                }


            } catch (Exception e) {
                // Deletes the target path on any failure, including a copy that existed before
                // this run started.
                if (file != null) {
                    file.delete();
                }

                e.printStackTrace();

                if ( !running )
                {
                    Logger.w(TAG, "Loop is false. maybe canceled?");
                }
                else
                {
                    // Every failure that was not caused by cancel, whether HTTP status, IO or
                    // setup, is reported as Network.
                    postDownloadStatus(handler, DownloadResult.Network, listener);
                }
            }
        }
    }

    /**
     * The background worker thread to request the version info.
     */
    class VersionRequestThread extends Thread {

        int localId;
        Handler handler;
        Enums.AmbaModel model;
        String modelName;
        Runnable callback;
        /**
         * Parsed response, written on this thread and read by onResult after the handler post.
         */
        JSONObject result;

        @Override
        public void run() {
            // Thread.run without a Runnable does nothing, so this call has no effect.
            super.run();

            // For example, model name ModelA with local id 7 produces
            // ...?ModelNm=ModelA_7&FileType=zip.
            String versionUrl = System.getProperty("firmware.version.url", URL_FIRMWARE_VERSION) + "?" + MODEL_NAME_KEY + "=" + modelName + "_" + localId + "&" + FILE_TYPE_KEY + "=zip";

            requestVersionInfo(versionUrl);

        }

        /**
         * On 200 it reads the body, parses it as JSON and posts onResult to the handler. On 301,
         * 302 or 303 it calls itself with the Location header. Other statuses and errors show a
         * toast and dismiss the progress dialog, and the callback never runs.
         */
        private void requestVersionInfo(String versionUrl) {
            HttpURLConnection conn = null;
            try {
                Logger.v(TAG, "Connecting to: " + versionUrl);
                conn = (HttpURLConnection) new URL(versionUrl).openConnection();
                conn.setConnectTimeout(10000); // 10 Sec
                conn.setUseCaches(false);
                Logger.d(TAG, "conn.getResponseCode() : " + conn.getResponseCode());
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int nread;
                    int length = 0;
                    while ((nread = is.read(buffer)) > 0) {
                        out.write(buffer, 0, nread);
                        length += nread;
                    }

                    // The body is decoded as EUC-KR before JSON parsing.
                    String json = new String(out.toByteArray(), 0, length, "euc-kr");
                    result = new JSONObject(json);
                    Logger.w(TAG, "Got json: " + json);

                    // Posting moves onResult and the caller's callback onto the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getManager().onResult(VersionRequestThread.this);
                        }
                    });
                } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    String redirectedUrl = conn.getHeaderField("Location");
                    Logger.d(TAG, "newUrl =  " + redirectedUrl);

                    // The outer connection is disconnected in finally only after the redirected
                    // request returns.
                    requestVersionInfo(redirectedUrl);
                } else {
                    throw new IOException("NO HTTP 200 OK");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(DashcamApplication.getContext(), DashcamApplication.getContext().getResources().getString(R.string.network_error_noti));
                ProgressDialogUtility.dismissProgressDialog();
            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Gives the posted Runnable the outer manager instance.
         */
        final FirmwareManager getManager() {
            return FirmwareManager.this;
        }
    }

    /**
     * Applies a version response. With RCode 1 it stores FirmVer, FirmUrl and the local id; any
     * other code clears the version and URL. A JSON error is only logged and may leave the fields
     * half set. The callback always runs afterwards.
     */
    protected void onResult(VersionRequestThread thread) {
        ModelVersionInfo info = modelInfos.get(thread.model);
        if (info == null) {
            info = new ModelVersionInfo(null, 0);
            modelInfos.put(thread.model, info);
        }

        try {
            int rcode = thread.result.getInt("RCode");

            if (rcode == 1) {
                info.remoteVersion = thread.result.getString("FirmVer");
                // Also written into the shared firmwareVersion, which the next startDownload and
                // setFirmwareDatabase use.
                firmwareVersion = info.remoteVersion;
                localId = String.valueOf(thread.localId);
                info.firmwareUrl = thread.result.getString("FirmUrl");
            } else {
                info.remoteVersion = null;
                firmwareVersion = null;
                info.firmwareUrl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        thread.callback.run();
    }

    /**
     * Records the finished firmware download in the database from the shared modelName,
     * firmwareVersion and localId. The first download of a model inserts a row. Otherwise a row is
     * updated when Util.compareToFirmwareVersion(stored, current) is true, and older files in the
     * folder are removed.
     */
    protected void setFirmwareDatabase() {

        EntryBase firmwareEntryBase = new FirmwareEntry();
        firmwareEntryBase.setValue("name", modelName);
        firmwareEntryBase.setValue("version", firmwareVersion);
        firmwareEntryBase.setValue("local_id", localId);

        // The condition is built by string concatenation with the model name, so rows are matched
        // on the name column.
        String databaseCondition = "name == \'" + modelName + "\'";
        ArrayList<HashMap<String, String>> resultList = databaseManager.requestDataBase(DatabaseManager.SELECT_FIRMWARE, databaseCondition);

        if (resultList != null && !resultList.isEmpty()) {
            for (int i = 0; i < resultList.size(); i++) {
                String firmwareName = resultList.get(i).get("name");
                String firmwareVersion = resultList.get(i).get("version");

                if (!TextUtils.equals(modelName, firmwareName) || !TextUtils.equals(this.firmwareVersion, firmwareVersion)) {
                    if (TextUtils.equals(modelName, firmwareName) && this.firmwareVersion != firmwareVersion
                            && Util.compareToFirmwareVersion(firmwareVersion, this.firmwareVersion)) {
                        Logger.d(TAG, "Current DB Version low");
                        currentDownload.deleteOldFiles();
                        databaseManager.requestDataBase(DatabaseManager.UPDATE_FIRMWARE, firmwareEntryBase);
                    }
                    Logger.d(TAG, "firmwareName = " + firmwareName + "\nfirmwareVersion = " + firmwareVersion);
                }
            }
            // Runs whenever rows exist, so files without the current version in their path are
            // removed even when no update happened.
            currentDownload.deleteOldFiles();
        } else {
            // No row for the model yet, so a new row is inserted.
            databaseManager.requestDataBase(DatabaseManager.INSERT_FIRMWARE, firmwareEntryBase);
        }
    }
}
