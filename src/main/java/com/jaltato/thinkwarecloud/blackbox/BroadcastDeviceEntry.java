/*
 * Stores one discovered device as string key/value pairs under the public key constants.
 * BroadcastManager fills in uuid, model and ip from a device reply and matches entries by uuid to
 * skip duplicates.
 */
package com.jaltato.thinkwarecloud.blackbox;

import com.jaltato.thinkwarecloud.util.Logger;

import java.util.HashMap;

public class BroadcastDeviceEntry {
    private final static String TAG = "BroadcastDeviceEntry";

    private static final String[] EMPTY_KEYS = new String[0];

    public static String BLACKBOX_UUID = "uuid";
    public static String BLACKBOX_MODEL = "model";
    public static String BLACKBOX_IP_ADDRESS = "ip";
    public static String BLACKBOX_NICKNAME = "nickname";
    public static String CURRENT_CONNECTED_STATE = "currentstate";

    private HashMap<String, String> fields = new HashMap<String, String>();

    public BroadcastDeviceEntry() {
    }

    /**
     * Returns a new array of the current keys, in HashMap order rather than insertion order.
     */
    public String[] getKeys() {
        return fields.keySet().toArray(EMPTY_KEYS);
    }

    /**
     * Returns an empty string for a missing key or a null value, so callers such as the uuid
     * comparison in BroadcastManager can call equals directly. For example, nickname reads as
     * empty for entries built from replies.
     */
    public String getValue(String key) {
        if (fields == null) {
            Logger.e(TAG, "fields is null, class : " + BroadcastDeviceEntry.class.toString() + ", key : " + key);
            return "";
        }
        String answer = fields.get(key);
        if (answer == null) {
            return "";
        }
        return answer;
    }

    protected void removeKey(String key) {
        if (fields == null) {
            Logger.e(TAG, "fields is null, class : " + BroadcastDeviceEntry.class.toString() + ", key : " + key);
            return;
        }
        fields.remove(key);
    }

    /**
     * Logs every pair and overwrites any earlier value stored under the same key.
     */
    public void setValue(String key, String value) {
        if (fields == null) {
            Logger.e(TAG, "fields is null, class : " + BroadcastDeviceEntry.class.toString() + ", key : " + key);
            return;
        }
        Logger.i(TAG, key + " : " + value);
        fields.put(key, value);
    }
}
