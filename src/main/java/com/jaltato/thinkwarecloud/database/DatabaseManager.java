/*
 * Keeps two tables, notification and firmware, each with an auto-increment _id plus one TEXT
 * column per name in its column list. All reads and writes go through one synchronized dispatcher
 * on a single app-wide instance. Writes copy only those keys of an EntryBase that match a column
 * name, and reads turn every row into a map from column name to string. Raising DB_VERSION drops
 * and recreates both tables, and the stored rows are lost.
 */
package com.jaltato.thinkwarecloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's SQLite store: the notification list and the firmware files downloaded per model.
 * Every access goes through requestDataBase with one of the request codes below.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseManager";
    private static final String DB_NAME = "dashcam.db";
    private static final int DB_VERSION = 1;

    /** Insert a notification (an EntryBase). */
    public static final int INSERT_NOTIFICATION = 301;
    /** Insert a firmware row (a FirmwareEntry). */
    public static final int INSERT_FIRMWARE = 302;
    /** Update the firmware row of the entry's name. */
    public static final int UPDATE_FIRMWARE = 401;
    /** Select notifications, newest first (a WHERE clause or null). */
    public static final int SELECT_NOTIFICATION = 500;
    /** Select firmware rows (a WHERE clause or null). */
    public static final int SELECT_FIRMWARE = 501;
    /** Delete a notification by its _id, or all of them with "ALL". */
    public static final int DELETE_NOTIFICATION = 600;
    /** Delete the firmware rows of a model name. */
    public static final int DELETE_FIRMWARE = 601;

    private static final String TABLE_NOTIFICATION = "notification";
    private static final String TABLE_FIRMWARE = "firmware";

    /**
     * These names also decide which EntryBase keys are kept on insert. Adding a name changes only
     * databases created afterwards, since onCreate runs only when the file does not exist yet.
     * Existing databases get the new column through onUpgrade once DB_VERSION is raised.
     */
    private static final String[] NOTIFICATION_COLUMNS = {
            "version", "type", "title", "message", "dateTime",
            "blackbox_uuid", "blackbox_nickname", "blackbox_model", "is_new",
            "geofence_id", "geofence_name", "geofence_radius", "geofence_notificationType",
            "geofence_state", "geofence_lat", "geofence_lng", "address",
            "emergency_datetime", "emergency_uuid", "emergency_devicemode", "emergency_alert",
            "emergency_lat", "emergency_lng", "emergency_azimuth", "emergency_speed",
            "emergency_gPeak", "emergency_eCall",
            "record_filename", "record_playurl",
            "firmware_version", "firmware_local_id"
    };

    private static final String[] FIRMWARE_COLUMNS = {"name", "version", "local_id"};

    private static DatabaseManager singleton;

    private DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseManager getSingleton(Context context) {
        if (singleton == null) {
            // The application context is kept, so the instance does not hold on to whichever
            // Activity asked first.
            singleton = new DatabaseManager(context.getApplicationContext());
        }
        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTable(TABLE_NOTIFICATION, NOTIFICATION_COLUMNS));
        db.execSQL(createTable(TABLE_FIRMWARE, FIRMWARE_COLUMNS));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored notifications and firmware rows rather than
        // migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIRMWARE);
        onCreate(db);
    }

    private static String createTable(String table, String[] columns) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sb.append(", ").append(column).append(" TEXT");
        }
        return sb.append(")").toString();
    }

    /**
     * Runs one request. Selections return their rows as maps of column to value (with "_id");
     * the other requests return an empty list.
     */
    public synchronized ArrayList<HashMap<String, String>> requestDataBase(int request, Object arg) {
        Logger.d(TAG, "requestDataBase(" + request + ", " + arg + ")");
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // The database is fetched on each call, and SQLiteOpenHelper caches the connection. The
        // synchronized method on the one instance keeps requests from interleaving.
        SQLiteDatabase db = getWritableDatabase();
        switch (request) {
            case INSERT_NOTIFICATION:
                // For each write request, arg must be an EntryBase; any other type throws
                // ClassCastException at the cast.
                db.insert(TABLE_NOTIFICATION, null, toValues((EntryBase) arg, NOTIFICATION_COLUMNS));
                break;
            case INSERT_FIRMWARE:
                db.insert(TABLE_FIRMWARE, null, toValues((EntryBase) arg, FIRMWARE_COLUMNS));
                break;
            case UPDATE_FIRMWARE: {
                EntryBase entry = (EntryBase) arg;
                // Matches on the entry's own name value, so every row with that model name gets
                // the entry's values; columns the entry leaves unset keep their old values.
                db.update(TABLE_FIRMWARE, toValues(entry, FIRMWARE_COLUMNS), "name = ?", new String[]{entry.getValue("name")});
                break;
            }
            case SELECT_NOTIFICATION:
                // arg is a raw WHERE clause without selection arguments, or null for all rows.
                // Descending _id lists the latest insert first, because AUTOINCREMENT ids only
                // grow.
                select(db, TABLE_NOTIFICATION, (String) arg, "_id DESC", result);
                break;
            case SELECT_FIRMWARE:
                select(db, TABLE_FIRMWARE, (String) arg, "_id", result);
                break;
            case DELETE_NOTIFICATION:
                if ("ALL".equals(arg)) {
                    db.delete(TABLE_NOTIFICATION, null, null);
                } else {
                    // Any arg other than "ALL" is turned into text, so an Integer id and its
                    // string form delete the same row.
                    db.delete(TABLE_NOTIFICATION, "_id = ?", new String[]{String.valueOf(arg)});
                }
                break;
            case DELETE_FIRMWARE:
                db.delete(TABLE_FIRMWARE, "name = ?", new String[]{String.valueOf(arg)});
                break;
            default:
                Logger.w(TAG, "unknown request " + request);
                break;
        }
        return result;
    }

    /** The entry's values for the given columns; columns it leaves unset stay out. */
    private static ContentValues toValues(EntryBase entry, String[] columns) {
        ContentValues values = new ContentValues();
        // Only keys that appear both in the entry and in the column list are written; on insert,
        // the unmatched columns stay NULL in the new row.
        for (String key : entry.getKeys()) {
            for (String column : columns) {
                if (column.equals(key)) {
                    values.put(column, entry.getValue(key));
                }
            }
        }
        return values;
    }

    private static void select(SQLiteDatabase db, String table, String where, String order,
                               ArrayList<HashMap<String, String>> result) {
        // try-with-resources closes the cursor even if reading a row fails. With null columns,
        // every column comes back, _id included, and each is read as a string.
        try (Cursor cursor = db.query(table, null, where, null, null, null, order)) {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                result.add(row);
            }
        }
    }
}
