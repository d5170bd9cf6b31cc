package com.jaltato.thinkwarecloud.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.adapter.RecListBaseAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.data.ListItem;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * UI and device helpers shared by the screens: toasts, the app font, model and version checks,
 * the phone's Wi-Fi and hotspot.
 */
public class Util {
    private static final String TAG = "common.Util";

    /** Uptime of the last user action that counts as activity (see updateUIEvent). */
    private static long lastUIEventTime;

    /** Shows the toast on the main looper; a worker thread's call is posted there. */
    public static void showToast(final Context context, final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, message);
                }
            });
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Sets the typeface on every TextView (buttons included) under the parent. */
    public static void applyTypefaceRecursive(ViewGroup parent, Typeface typeface) {
        if (parent == null || typeface == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyTypefaceRecursive((ViewGroup) child, typeface);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    /** Records the time of a user action. */
    public static void updateUIEvent() {
        lastUIEventTime = SystemClock.uptimeMillis();
        Logger.v(TAG, "UI event at " + lastUIEventTime);
    }

    /** The app's language code as the server takes it ("en", "ko", ...). */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean checkEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Whether the named model has the cloud (communication) functions. */
    public static boolean isSupportCloudFunctionModel(Context context, String modelName) {
        if (TextUtils.isEmpty(modelName)) {
            return false;
        }
        ModelFunction function = ModelFunction.getModelFunction(Enums.parseModel(modelName));
        return function != null && function.supportsCommunicationtype();
    }

    /** Whether the connected dashcam is a model this app knows. */
    public static boolean isSupportModel(AmbaConnection connection) {
        Enums.AmbaModel model = connection.getModelId();
        if (model == null || model == Enums.AmbaModel.UnknownModel || model == Enums.AmbaModel.Null) {
            return false;
        }
        return ModelFunction.getModelFunction(model) != null;
    }

    /** True when the other version is newer than the current one ("1.02.03" style). */
    public static boolean compareToFirmwareVersion(String current, String other) {
        return compareVersions(other, current) > 0;
    }

    /** True when the latest version's major number is above the current one's: a forced upgrade. */
    public static boolean compareForcedUpgradeVersion(String latest, String current) {
        int[] l = versionNumbers(latest);
        int[] c = versionNumbers(current);
        return l.length > 0 && c.length > 0 && l[0] > c[0];
    }

    /**
     * Compares the server's app version with the installed one: "major" when the server's major
     * number is higher (a forced update), "minor" when it is otherwise newer, "" when not newer.
     */
    public static String versionAndUpgradeCheck(String serverVersion) {
        String installed;
        try {
            Context context = DashcamApplication.getContext();
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        if (compareForcedUpgradeVersion(serverVersion, installed)) {
            return "major";
        }
        return compareVersions(serverVersion, installed) > 0 ? "minor" : "";
    }

    /** A version packed in bytes (major, minor, patch from the top byte down) as "1.02.03". */
    public static String getVersionString(int version) {
        return String.format(Locale.US, "%d.%02d.%02d", (version >>> 24) & 0xff, (version >> 16) & 0xff, (version >> 8) & 0xff);
    }

    /** The index of the value in the array, or 0 when it is not there. */
    public static int getIndexByValue(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    /** The last segment of a path, "/" or "\" separated. */
    public static String getFilename(String path) {
        if (path == null) {
            return null;
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    /**
     * The RTSP address of a recording on the connected dashcam, found by its file name in the
     * record list shown last; null when the list does not hold it or nothing is connected.
     */
    public static String getRecFilePath(AmbaConnection connection, String rtspHost, String name) {
        if (connection.getConnectionState() == Enums.AmbaConnectionState.NotConnected || TextUtils.isEmpty(rtspHost)) {
            return null;
        }
        for (ListItem item : RecListBaseAdapter.getItemList()) {
            if (item.mItem != null && TextUtils.equals(item.mItem.file, name)) {
                return "rtsp://" + rtspHost + item.mItem.getRemoteFilename();
            }
        }
        return null;
    }

    /** Whether the phone is on a Wi-Fi network. */
    public static boolean getWificheck(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static void setWifiEnable(Context context, boolean enable) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            manager.setWifiEnabled(enable);
        }
    }

    /**
     * Turns the phone's hotspot on or off (Wi-Fi off first when turning it on). Phones that do not
     * let an app do it give false; the user is then asked to do it.
     */
    public static boolean configApState(Context context, boolean enable) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            if (enable) {
                manager.setWifiEnabled(false);
            }
            Method method = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(manager, null, enable);
        } catch (Exception e) {
            Logger.w(TAG, "configApState: " + e);
            return false;
        }
    }

    /**
     * The phone's own address on its hotspot (or Wi-Fi) interface, which the dashcam calls back.
     * The setting phone.hotspot.address gives it where the phone has no such interface.
     */
    public static String getWifiApIpAddress() {
        String setting = System.getProperty("phone.hotspot.address");
        if (!TextUtils.isEmpty(setting)) {
            return setting;
        }
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = intf.getName();
                if (!name.startsWith("wlan") && !name.startsWith("ap") && !name.startsWith("swlan")) {
                    continue;
                }
                for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "getWifiApIpAddress: " + e);
        }
        return "0.0.0.0";
    }

    /** Compares dotted versions by their numbers, ignoring letters ("v1.02" = "1.2"). */
    private static int compareVersions(String a, String b) {
        int[] x = versionNumbers(a);
        int[] y = versionNumbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? x[i] : 0;
            int q = i < y.length ? y[i] : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] versionNumbers(String version) {
        if (version == null) {
            return new int[0];
        }
        String[] parts = version.replaceAll("[^0-9.]", "").split("\\.");
        int count = 0;
        int[] numbers = new int[parts.length];
        for (String part : parts) {
            if (!part.isEmpty()) {
                try {
                    numbers[count++] = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    numbers[count++] = 0;
                }
            }
        }
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }
}
