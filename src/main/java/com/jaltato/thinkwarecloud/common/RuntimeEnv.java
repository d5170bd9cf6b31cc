/*
 * Keeps the app's settings in the default SharedPreferences and exposes them through one lazily
 * created instance. getInstance builds it on first use, and initialize loads the preferences, the
 * three popup-disable flags, local file paths and a bundled font. Most getters read straight from
 * the preferences, and most setters write through a savePref overload that commits each change at
 * once. The primary and secondary UUID and model ID are kept as a pair: setUUID and setModelId
 * first run a rotate step that decides what the secondary slot holds, then store the new primary
 * value.
 */
package com.jaltato.thinkwarecloud.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.util.Logger;

public class RuntimeEnv {
    /**
     * Set once by getInstance and never reset, so the preferences, paths and font captured on the
     * first call stay for the life of the process.
     */
    private static RuntimeEnv instance;


    //push notification setting
    private static final String PREF_IS_NEW_NOTIFICATION = "is_new_notification";




    private static final String PREF_SESSION_ID = "session_id";
    private static final String PREF_EMAIL_ID = "email_id";
    private static final String PREF_SNS_KIND = "sns_kind";


    /**
     * Public so other code can read or write these notification switches by key through
     * getBooleanPref and savePref(String, boolean); only driving shock has its own getter and
     * setter here.
     */
    public static final String PREF_NOTIFICATION_FIRMWARE = "notification_firmware";
    public static final String PREF_NOTIFICATION_DRIVING_SHOCK = "notification_driving_shock";
    public static final String PREF_NOTIFICATION_PARKING_SHOCK = "notification_parking_shock";
    public static final String PREF_NOTIFICATION_PARKING_BIG_SHOCK = "notification_parking_big_shock";
    public static final String PREF_NOTIFICATION_GEOFENCE = "notification_geofence";

    /**
     * Each constant maps to one boolean field and one preference key, and isPopupDisabled and
     * setPopupDisable switch over them.
     */
    public enum DisabledPopup {
        ADAS_AND_RECORDING,
        WIFI_CONFIG_NOTI,
        LIVE_VIEW_ADAS_RESTRICT,
    }

    private static final String PREF_EMAIL_PASSWORD         = "email_password";
    private static final String PREF_SAVED_SSID             = "saved_ssid";
    private static final String PREF_SAVED_SSID_PASSWORD    = "saved_ssid_password";
    private static final String PREF_SAVED_BSSID            = "saved_bssid";
    private static final String PREF_SAVED_NETWORK_SETUP    = "saved_netwokr_setup";

    private static final String PREF_POPUP_ADAS_AND_REC     = "popup_adas_and_rec";
    private static final String PREF_POPUP_WIFI_CONFIG_NOTI = "popup_wifi_config_noti";
    private static final String PREF_LIVE_VIEW_ADAS_RESTRICT_POPUP = "live_view_adas_restrice_popup";

    private static final String PREF_FCM_ID = "fcm_id";
    private static final String PREF_FCM_REG_APP_VERSION = "fcm_reg_app_version";

    private static final String PREF_GCM_ID = "gcm_id";
    private static final String PREF_GCM_REG_APP_VERSION = "gcm_reg_app_version";

    private static final String PREF_DATABASE_VERSION = "db_version";

    private static final String PREF_SERVER_APP_VERSION = "app_version";
    private static final String PREF_SEPARATOR_KEY = "key";
    private static final String PREF_ENCRYPTION_SALT = "salt";

    private static final String PREF_UUID = "uuid";
    private static final String PREF_NICKNAME = "nickname";

    private static final String PREF_LDWS_LINE_YN = "ldwslineyn";

    private static final String PREF_MODEL_ID = "model";
    private static final String PREF_SAFE_VERSION = "safeversion";
    private static final String PREF_SECOND_UUID = "second_uuid";
    private static final String PREF_SECOND_MODEL = "second_model";
    private static final String PREF_SECURITY_KEY = "security_key";

    private static final String PREF_MONITORING_GEOFENCE = "geofence_monitoring_yn";


    private static final String PREF_DEVICE_UUID = "device_uuid";


    private static final String PREF_POPUP_WIFI_RESTRICT = "popup_wifi_restrict";
    private static final String PREF_LATEST_MENU = "latest_menu";


    private static final String PREF_HELP_GUIDE = "help_guide";

    private static final String LOG_TAG = "RuntimeEnv";

    /**
     * Null until initialize runs, so every preference accessor depends on getInstance having been
     * called first.
     */
    private SharedPreferences preferences = null;

    /**
     * In-memory copies of the popup flags; loadPopupFlags refreshes them and savePref() writes all
     * three back together.
     */
    private boolean adasAndRecPopupDisabled = false;
    private boolean wifiConfigNotiPopupDisabled = false;

    private Typeface typeface = null;

    /**
     * Setters store into these fields as well as the preferences, but getSSID, getSSIDPassword and
     * getBSSID read the preferences, not these fields.
     */
    private String ssid = "";
    private String ssidPassword = "";
    private String bssid = "";
    // The account password is kept for this process only, never written to the preferences.
    private String emailPassword = "";
    private String appVersion = "";
    private String deviceUUID = "";
    private String latestMenu = "";
    private String networkSetup = "";
    private String separatorKey = "";
    private String encryptionSalt = "";
    private String serverAppVersion = "";
    private String uuid = "";
    private String nickname = "";

    private String modelId = "";
    private String secUUID = "";
    private String secModelId = "";

    private boolean monitoringGeofence = false;

    /**
     * Held in memory only: null until setLiveviewUrl is called, and lost when the process ends.
     */
    private String liveviewUrl = null;

    /**
     * Default that initialize replaces with setup.cfg under the app's internal files directory.
     */
    private String localConfigPath = "/sdcard/setup.cfg";

    /**
     * Null until initialize builds it from AmbaFile's local save directory.
     */
    private String logDir = null;

    private boolean liveViewAdasRestrictPopupDisabled = false;

    private RuntimeEnv() {}

    /**
     * Each flag defaults to false, so a popup counts as enabled until it has been disabled and
     * saved.
     */
    private void loadPopupFlags() {
        adasAndRecPopupDisabled = preferences.getBoolean(PREF_POPUP_ADAS_AND_REC, false);
        wifiConfigNotiPopupDisabled = preferences.getBoolean(PREF_POPUP_WIFI_CONFIG_NOTI, false);
        liveViewAdasRestrictPopupDisabled = preferences.getBoolean(PREF_LIVE_VIEW_ADAS_RESTRICT_POPUP, false);
    }

    /**
     * Must run before any accessor, since every preference read goes through the field set here;
     * the font is loaded from the assets once and then shared through getTypeface.
     */
    private void initialize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadPopupFlags();

        localConfigPath = context.getFilesDir() + "/setup.cfg";
        logDir = AmbaFile.getLocalSaveDirectory() + "tiger_log";

        typeface = Typeface.createFromAsset(context.getAssets(), "tw-font.ttf");
    }

    /**
     * Decides the secondary model slot before setModelId stores the new primary. If the new value
     * equals the current primary, nothing changes. If it equals the secondary, the current primary
     * moves there, so with primary A and secondary B, setting B leaves B primary and A secondary.
     * Otherwise an empty secondary takes the new value, and a filled secondary is replaced by the
     * current primary unless that primary is empty. Comparisons go through getModelId and
     * getSecModelID, so a stored BLACK_M1G compares as M1.
     */
    private void rotateModelId(String newModelId) {
        String curModelID = getModelId();
        String curSecModelID = getSecModelID();

        if (TextUtils.equals(curModelID, newModelId)) {
            //nothing;
        } else if (TextUtils.equals(curSecModelID, newModelId)) {
            setSecModelId(curModelID);
        } else {
            if (TextUtils.isEmpty(curSecModelID)) {
                setSecModelId(newModelId);
            } else {
                if (TextUtils.isEmpty(curModelID)) {
                } else {
                    setSecModelId(curModelID);
                }
            }
        }
    }

    /**
     * Same rules as rotateModelId applied to the UUID pair, without any name mapping: with primary
     * U1 and secondary U2, setting U3 moves U1 into the secondary before setUUID saves U3 as
     * primary.
     */
    private void rotateUUID(String newUUID) {
        String curUUID = getUUID();
        String curSecUUID = getSecUUID();

        if (TextUtils.equals(curUUID, newUUID)) {
            // 동일한 UUID로의 업데이트.. 아무것도 하지 않음
        } else if (TextUtils.equals(curSecUUID, newUUID)) {
            // 보조 UUID값 업데이트 요청임.
            setSecUUID(curUUID);
        } else {
            // 새로운 UUID 요청임
            if (TextUtils.isEmpty(curSecUUID)) {
                setSecUUID(newUUID);
            } else {
                if (TextUtils.isEmpty(curUUID)) {
                } else {
                    setSecUUID(curUUID);
                }
            }
        }
    }

    /**
     * The context of the first call is the one used to find the preferences and paths; contexts
     * passed on later calls are ignored.
     */
    public static RuntimeEnv getInstance(Context context) {
        if (instance == null) {
            instance = new RuntimeEnv();
            instance.initialize(context);
        }
        return instance;
    }

    /**
     * Clears the login values by writing empty strings rather than removing their keys, so their
     * getters then return empty. The stored notifications are then deleted through
     * DatabaseManager, which is reached through the application context rather than a passed one.
     */
    public void deleteLogoutPref(){
        setSessionId("");
        setEmailId("");
        setEmailPassword("");
        setNickname("");
        setSnskind("");

        DatabaseManager.getSingleton(DashcamApplication.getContext()).requestDataBase(DatabaseManager.DELETE_NOTIFICATION, "ALL");
    }

    public String getBSSID() {
        return preferences.getString(PREF_SAVED_BSSID, "");
    }

    /**
     * Returns false for a missing key; a key stored with a non-boolean value makes
     * SharedPreferences throw ClassCastException.
     */
    public boolean getBooleanPref(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * 0 means no version has been stored yet.
     */
    public int getDatabaseVersion() {
        return preferences.getInt(PREF_DATABASE_VERSION, 0);
    }

    public String getDeviceUUID() {
        return preferences.getString(PREF_DEVICE_UUID, "");
    }

    /**
     * Boxed, but never null, since the default passed is false.
     */
    public Boolean getDrivingShock(){
        return preferences.getBoolean(PREF_NOTIFICATION_DRIVING_SHOCK, false);
    }

    public String getEmailId() {
        return preferences.getString(PREF_EMAIL_ID, "");
    }

    public String getEmailPassword() {
        return emailPassword;
    }

    public String getEncryptionSalt() {
        return preferences.getString(PREF_ENCRYPTION_SALT, "");
    }

    public String getFCMRegAppVersion() {
        return preferences.getString(PREF_FCM_REG_APP_VERSION, "");
    }

    public String getFCMRegId() {
        return preferences.getString(PREF_FCM_ID, "");
    }

    public String getGCMRegAppVersion() {
        return preferences.getString(PREF_GCM_REG_APP_VERSION, "");
    }

    public boolean getIsNewNotification() {
        return preferences.getBoolean(PREF_IS_NEW_NOTIFICATION, false);
    }

    /**
     * Unlike the other flags, this one defaults to true, so it reads true until false is saved.
     */
    public boolean getLDWSLineYn(){
        return preferences.getBoolean(PREF_LDWS_LINE_YN, true);
    }

    public int getLatestMenu() {
        return preferences.getInt(PREF_LATEST_MENU, 0);
    }

    public String getLiveviewUrl() {
        return liveviewUrl;
    }


    public String getLocalConfigPath() {
        return localConfigPath;
    }

    public String getLogDir() {
        return logDir;
    }

    /**
     * Maps the stored name BLACK_M1G to M1; every other value, including empty, is returned as
     * stored.
     */
    public String getModelId() {
        String model = preferences.getString(PREF_MODEL_ID, "");

        if (TextUtils.equals("BLACK_M1G", model)) {
            model = "M1";
        }
        return model;
    }

    public boolean getMonitoringGeofence() {
        return preferences.getBoolean(PREF_MONITORING_GEOFENCE, false);
    }

    public String getNetworkSetup() {
        return preferences.getString(PREF_SAVED_NETWORK_SETUP, "");
    }

    public String getNickname(){
        return preferences.getString(PREF_NICKNAME, "");
    }

    public boolean getPopupWifiRestrict(){
        return preferences.getBoolean(PREF_POPUP_WIFI_RESTRICT, false);
    }


    public String getSSID() {
        return preferences.getString(PREF_SAVED_SSID, "");
    }

    public String getSSIDPassword() {
        return preferences.getString(PREF_SAVED_SSID_PASSWORD, "");
    }

    /**
     * Applies the same BLACK_M1G to M1 mapping as getModelId, so the two slots compare alike in
     * rotateModelId.
     */
    public String getSecModelID() {
        String model = preferences.getString(PREF_SECOND_MODEL, "");

        if (TextUtils.equals("BLACK_M1G", model)) {
            model = "M1";
        }
        return model;
    }

    public String getSecUUID() {
        return preferences.getString(PREF_SECOND_UUID, "");
    }

    public String getSecurityKey() { return preferences.getString(PREF_SECURITY_KEY, "");}

    public String getSeparatorKey() {
        return preferences.getString(PREF_SEPARATOR_KEY, "");
    }

    public String getServerAppVersion() {
        return preferences.getString(PREF_SERVER_APP_VERSION, "");
    }

    public String getServerSafeVersion() { return preferences.getString(PREF_SAFE_VERSION, "");}

    public String getSessionId(){          return preferences.getString(PREF_SESSION_ID, "");}

    public String getSnskind(){          return preferences.getString(PREF_SNS_KIND, "");}


    /**
     * Unlike the typed getters, this returns null rather than an empty string for a missing key.
     */
    public String getStringPref(String key) {
        return preferences.getString(key, null);
    }

    public Typeface getTypeface() {
        return  typeface;
    }

    public String getUUID() {
        return preferences.getString(PREF_UUID, "");
    }

    public boolean isHelpGuideDisplay() {
        return preferences.getBoolean(PREF_HELP_GUIDE, false);
    }

    /**
     * Reloads all flags from the preferences first, so a value written by key through
     * savePref(String, boolean) is seen here; a constant not listed reads as not disabled.
     */
    public boolean isPopupDisabled(DisabledPopup popup) {
        loadPopupFlags();
        switch (popup) {
            case ADAS_AND_RECORDING: return adasAndRecPopupDisabled;
            case WIFI_CONFIG_NOTI: return wifiConfigNotiPopupDisabled;
            case LIVE_VIEW_ADAS_RESTRICT: return liveViewAdasRestrictPopupDisabled;
            default: return false;
        }
    }

    /**
     * Writes all three popup flags in one commit, and commit blocks until the write has finished.
     */
    public void savePref() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_POPUP_ADAS_AND_REC, adasAndRecPopupDisabled);
        editor.putBoolean(PREF_POPUP_WIFI_CONFIG_NOTI, wifiConfigNotiPopupDisabled);
        editor.putBoolean(PREF_LIVE_VIEW_ADAS_RESTRICT_POPUP, liveViewAdasRestrictPopupDisabled);
        editor.commit();
    }

    /**
     * Each overload opens its own editor and commits on its own, so setSsid's two calls make two
     * separate writes.
     */
    public void savePref(String key, int val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    /**
     * A null value removes the key, so getters with an empty default then return an empty string.
     */
    public void savePref(String key, String val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, val);
        editor.commit();
    }

    public void savePref(String key, boolean val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public void setDatabaseVersion(int val) {
        savePref(PREF_DATABASE_VERSION, val);
    }

    public void setDeviceUUID(String val) {
        savePref(PREF_DEVICE_UUID, val);
    }

    /**
     * Only the exact string Y enables it; null, lowercase y or any other value stores false.
     */
    public void setDrivingShock(String drivingShock) {
        savePref(PREF_NOTIFICATION_DRIVING_SHOCK, "Y".equals(drivingShock));
    }


    /**
     * deleteLogoutPref calls this with an empty string on logout.
     */
    public void setEmailId(String val){


        savePref(PREF_EMAIL_ID, val);
        Log.d(LOG_TAG, val);
    }

    public void setEmailPassword(String val) {
        this.emailPassword = val;
        // drops a password an earlier version stored in plain text
        preferences.edit().remove(PREF_EMAIL_PASSWORD).commit();
    }

    /**
     * Persisted in the preferences, and getEncryptionSalt reads it back from there, not from the
     * field.
     */
    public void setEncryptionSalt(String salt) {
        this.encryptionSalt = salt;
        Log.d("CHECK", "set Encryption salt");
        savePref(PREF_ENCRYPTION_SALT, encryptionSalt);
    }

    public void setFCMRegAppVersion(String appVersion) {
        savePref(PREF_FCM_REG_APP_VERSION, appVersion);
    }

    public void setFCMRegId(String fcm) {
        savePref(PREF_FCM_ID, fcm);
    }

    public void setHelpGuideDisplay(boolean enable) {
        savePref(PREF_HELP_GUIDE, enable);
    }

    public void setIsNewNotification(boolean bVal) {
        savePref(PREF_IS_NEW_NOTIFICATION, bVal);
    }


    public void setLDWSLineYn(boolean lineYn){ savePref(PREF_LDWS_LINE_YN, lineYn);}

    public void setLatestMenu(int menu) {
        savePref(PREF_LATEST_MENU, menu);
    }

    public void setLiveviewUrl(String url) {
        this.liveviewUrl = url;
    }


    /**
     * Order matters: rotateModelId reads the old primary, so it must run before the new value is
     * saved.
     */
    public void setModelId(String val) {
        rotateModelId(val);
        this.modelId = val;

        // Skips the write when the stored model already equals val. Because the comparison uses
        // the mapped name, a stored BLACK_M1G with val BLACK_M1G reads as M1, differs, and is
        // rewritten.
        if ((TextUtils.isEmpty(getModelId()) || TextUtils.equals(getModelId(), val) == false)) {
            savePref(PREF_MODEL_ID, modelId);
        }
        Logger.d("JROH", "getModel data : \n" + "curmodel = " + getModelId() + "\n" + "secModel = " + getSecModelID());
    }

    public void setMonitoringGeofence(boolean val) {
        this.monitoringGeofence = val;
        savePref(PREF_MONITORING_GEOFENCE, val);
    }

    public void setNetworkSetup(String data) {
        this.networkSetup = data;
        Log.d("CHECK", "set shared Networksetup = " + this.networkSetup);
        savePref(PREF_SAVED_NETWORK_SETUP, networkSetup);
    }

    public void setNickname(String val) {
        savePref(PREF_NICKNAME, val);
    }

    /**
     * A constant not listed returns before anything is saved; otherwise the field changes and all
     * three flags are committed, including the ones left unchanged.
     */
    public void setPopupDisable(DisabledPopup popup, boolean disable) {
        switch (popup) {
            case ADAS_AND_RECORDING: adasAndRecPopupDisabled = disable; break;
            case WIFI_CONFIG_NOTI: wifiConfigNotiPopupDisabled = disable; break;
            case LIVE_VIEW_ADAS_RESTRICT: liveViewAdasRestrictPopupDisabled = disable; break;
            default: return;
        }

        savePref();
    }

    public void setPopupWifiRestrict(boolean popupWifiRestrict) {
        savePref(PREF_POPUP_WIFI_RESTRICT, popupWifiRestrict);
    }

    public void setSecModelId(String val) {
        this.secModelId = val;
        savePref(PREF_SECOND_MODEL, secModelId);
    }

    public void setSecUUID(String val) {
        this.secUUID = val;
        savePref(PREF_SECOND_UUID, secUUID);
    }

    public void setSecurityKey(String val){ savePref(PREF_SECURITY_KEY, val); }

    /**
     * Persisted in the preferences, and getSeparatorKey reads it from there, not from the field.
     */
    public void setSeparatorKey(String key) {
        this.separatorKey = key;
        Log.d("CHECK", "set Separator key");
        savePref(PREF_SEPARATOR_KEY, separatorKey);
    }

    public void setServerAppVersion(String val) {
        this.serverAppVersion = val;
        savePref(PREF_SERVER_APP_VERSION, serverAppVersion);
    }

    public void setServerSafeVersion(String val) { savePref(PREF_SAFE_VERSION, val);}

    /**
     * The log line carries only the key name, not the session value.
     */
    public void setSessionId(String val){
        savePref(PREF_SESSION_ID, val);
        Log.d(LOG_TAG, PREF_SESSION_ID);
    }

    public void setSnskind(String val){
        savePref(PREF_SNS_KIND, val);
        Log.d(LOG_TAG, val);
    }

    /**
     * Both values are saved as given; a null SSID or BSSID removes that key, after which its
     * getter returns an empty string.
     */
    public void setSsid(String newSSID, String newBSSID) {
        this.ssid = newSSID;
        this.bssid = newBSSID;
        savePref(PREF_SAVED_SSID, ssid);
        savePref(PREF_SAVED_BSSID, bssid);
        Logger.d(LOG_TAG, "SSID=" + newSSID + ", BSSID=" + newBSSID + " saved");
    }

    public void setSsidPassword(String pass) {
        this.ssidPassword = pass;
        savePref(PREF_SAVED_SSID_PASSWORD, ssidPassword);
    }



    /**
     * Same order as setModelId: rotateUUID reads the old primary before the new one is saved.
     */
    public void setUUID(String uuid) {
        rotateUUID(uuid);
        this.uuid = uuid;

        // Skips the write when the stored UUID already equals the new one, while an empty stored
        // value is overwritten; for example, with nothing stored, setting U1 saves U1.
        if ((TextUtils.isEmpty(getUUID()) || TextUtils.equals(getUUID(), uuid) == false)) {
            savePref(PREF_UUID, this.uuid);
        }
        Logger.d("JROH", "getUUID data : \n" + "curUUID = " + getUUID() + "\n" + "secUUID = " + getSecUUID() );
    }
}
