/*
 * Keeps two newest-first lists of dashcams in the default shared preferences, each stored as a
 * JSON array text of objects with a uuid and a name. Every public call reads the array again from
 * preferences. Changes go through put or remove, which load the list, drop entries with the same
 * uuid, and save. put then adds the new entry at the head first. Readers turn each stored object
 * into an entry object through toEntry.
 */
package com.jaltato.thinkwarecloud.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltato.thinkwarecloud.network.entry.ConnectionHistoryEntry;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.network.entry.WifiConnectedTermsEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Two lists of dashcams kept in the preferences, newest first, each item {model_uuid, model_name}:
 * the dashcams connected but not yet registered to the account, and the communication-type
 * dashcams whose location terms are still to be sent.
 */
public class ConnectionHistoryManager {
    private static final String PREF_CONNECTION_HISTORY = "connection_history";
    private static final String PREF_WIFI_CONNECTED_TERMS = "wifi_connected_terms";
    private static final String KEY_UUID = "model_uuid";
    private static final String KEY_NAME = "model_name";

    /**
     * The cached manager; getInstance replaces it when it is asked with a context whose
     * application context differs from the stored one.
     */
    private static ConnectionHistoryManager instance;
    private final Context application;
    private final SharedPreferences preferences;

    private ConnectionHistoryManager(Context application) {
        this.application = application;
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    /** One manager per application (a host that makes a new application gets a new one). */
    public static synchronized ConnectionHistoryManager getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new ConnectionHistoryManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Order follows the stored array, which put keeps newest first.
     */
    public ArrayList<ConnectionHistoryEntry> getConnectionHistoryList() {
        ArrayList<ConnectionHistoryEntry> list = new ArrayList<ConnectionHistoryEntry>();
        for (JSONObject item : load(PREF_CONNECTION_HISTORY)) {
            list.add(toEntry(new ConnectionHistoryEntry(), item));
        }
        return list;
    }

    /** The dashcam connected last, or null when the history is empty. */
    public ConnectionHistoryEntry getLatestModel() {
        ArrayList<ConnectionHistoryEntry> list = getConnectionHistoryList();
        // The first item is the newest because put inserts at index 0.
        return list.isEmpty() ? null : list.get(0);
    }

    /** Records a connected dashcam as the newest entry, replacing an older entry for the same uuid. */
    public void checkConnectionHistory(String uuid, String model) {
        // For example, a list [B, A] becomes [A, B] after this is called for A again, with no
        // duplicate left for A.
        put(PREF_CONNECTION_HISTORY, uuid, model);
    }

    public void deleteConnectionHistory(String uuid) {
        remove(PREF_CONNECTION_HISTORY, uuid);
    }

    public ArrayList<WifiConnectedTermsEntry> getWifiConnectedTermsList() {
        ArrayList<WifiConnectedTermsEntry> list = new ArrayList<WifiConnectedTermsEntry>();
        for (JSONObject item : load(PREF_WIFI_CONNECTED_TERMS)) {
            list.add(toEntry(new WifiConnectedTermsEntry(), item));
        }
        return list;
    }

    /** Keeps a communication-type dashcam until its location terms are sent. */
    public void checkWifiConnectedTerms(String uuid, String model) {
        put(PREF_WIFI_CONNECTED_TERMS, uuid, model);
    }

    public void deleteWifiConnectedTerms(String uuid) {
        remove(PREF_WIFI_CONNECTED_TERMS, uuid);
    }

    /**
     * optString gives an empty string for a missing key, so a stored object that lacks a uuid or
     * name still yields an entry.
     */
    private static <T extends EntryBase> T toEntry(T entry, JSONObject item) {
        entry.setValue(KEY_UUID, item.optString(KEY_UUID));
        entry.setValue(KEY_NAME, item.optString(KEY_NAME));
        return entry;
    }

    /**
     * Synchronized together with save, put and remove on this instance, so one load-change-save
     * sequence runs at a time within it.
     */
    private synchronized ArrayList<JSONObject> load(String pref) {
        ArrayList<JSONObject> items = new ArrayList<JSONObject>();
        try {
            // A missing preference reads as "[]", so the first use gives an empty list.
            JSONArray array = new JSONArray(preferences.getString(pref, "[]"));
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            // On bad JSON the items already parsed are kept and returned; the rest are lost at the
            // next save.
            e.printStackTrace();
        }
        return items;
    }

    private synchronized void save(String pref, ArrayList<JSONObject> items) {
        // apply writes in the background, but the in-memory preferences change at once, so a load
        // right after sees the new list.
        preferences.edit().putString(pref, new JSONArray(items).toString()).apply();
    }

    private synchronized void put(String pref, String uuid, String model) {
        // Removing every earlier entry with this uuid first keeps at most one entry per uuid.
        ArrayList<JSONObject> items = withoutUuid(pref, uuid);
        try {
            items.add(0, new JSONObject().put(KEY_UUID, uuid).put(KEY_NAME, model));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        save(pref, items);
    }

    private synchronized void remove(String pref, String uuid) {
        save(pref, withoutUuid(pref, uuid));
    }

    private ArrayList<JSONObject> withoutUuid(String pref, String uuid) {
        ArrayList<JSONObject> items = load(pref);
        // Walks backward so that a removal does not shift items that have not been checked yet.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).optString(KEY_UUID).equals(uuid)) {
                items.remove(i);
            }
        }
        return items;
    }
}
