/*
 * Reads the stored pushes from DatabaseManager into one list that the SimpleAdapter, the delete
 * buttons and the tap handler all share. onCreate fills that list once and binds each row. delete
 * refills the same list object in place, so the adapter keeps working from its own reference. A
 * tap turns the row's "type" into a result code and extras, then closes the screen.
 */
package com.jaltato.thinkwarecloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stored pushes, newest first, each with a delete button, and a button that deletes them all.
 * A tap returns to MainActivity (request 103) with the result
 * its onActivityResult handles: the car location of a geofence or emergency push, the firmware
 * download, or the record list of a shock or SOS video.
 */
public class NotificationActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Each value stands for one kind of tapped push, and onItemClick chooses among them by the
     * row's type, so the values must stay distinct.
     */
    public static final int RESULT_CAR_LOCATION = 100;
    public static final int RESULT_FIRMWARE = 101;
    public static final int RESULT_DRIVING_SHOCK = 102;
    public static final int RESULT_PARKING_SHOCK = 103;
    public static final int RESULT_SOS = 104;

    /**
     * Rows from SELECT_NOTIFICATION, each a map from column name to value. The adapter holds this
     * same list, so it is only cleared and refilled, never replaced.
     */
    private ArrayList<HashMap<String, String>> notifications;
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        ((TextView) findViewById(R.id.select_title)).setText(R.string.menu_notification);
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.animator.slide_down_info);
            }
        });

        View deleteAll = findViewById(R.id.select_delete_all);
        deleteAll.setVisibility(View.VISIBLE);
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete("ALL");
            }
        });

        // The select takes no argument, hence the null.
        notifications = DatabaseManager.getSingleton(this).requestDataBase(DatabaseManager.SELECT_NOTIFICATION, null);
        TextView emptyView = (TextView) findViewById(R.id.select_empty);
        emptyView.setText(R.string.notification_empty);
        ListView listView = (ListView) findViewById(R.id.select_list);
        // With no rows, the list is replaced by the notification_empty text.
        listView.setEmptyView(emptyView);
        // Without the binder below, SimpleAdapter would bind dateTime and _id as plain values.
        adapter = new SimpleAdapter(this, notifications, R.layout.notification_item,
                new String[]{"title", "message", "dateTime", "_id"},
                new int[]{R.id.notification_item_title, R.id.notification_item_message, R.id.notification_item_date,
                        R.id.notification_item_delete});
        // The delete button of a row is bound to the row's _id; the date shows as a drive log's time.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, final String value) {
                // The stored value is parsed in the yyyyMMddHHmmss form and written back as date,
                // AM/PM marker and 12-hour time.
                if (view.getId() == R.id.notification_item_date) {
                    ((TextView) view).setText(com.jaltato.thinkwarecloud.util.Util.convertToString(
                            com.jaltato.thinkwarecloud.util.Util.convertToDate(value, "yyyyMMddHHmmss"), "yyyy.MM.dd a hh:mm"));
                    return true;
                }
                // Returning false leaves title and message to SimpleAdapter's default binding.
                if (view.getId() != R.id.notification_item_delete) {
                    return false;
                }
                // The listener captures this row's _id and is set again on every bind, so a reused
                // view deletes the row it now shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete(value);
                    }
                });
                // Returning true tells the adapter the view is handled, so the _id is never
                // written into it as text.
                return true;
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());
    }

    /** Deletes the stored push of the given _id, or all of them with "ALL", and lists what is left. */
    private void delete(String id) {
        // The delete runs before the select so the new rows already reflect it. Refilling the
        // existing list, then calling notifyDataSetChanged, keeps the adapter's reference valid.
        DatabaseManager databaseManager = DatabaseManager.getSingleton(this);
        databaseManager.requestDataBase(DatabaseManager.DELETE_NOTIFICATION, id);
        notifications.clear();
        notifications.addAll(databaseManager.requestDataBase(DatabaseManager.SELECT_NOTIFICATION, null));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter shows, so it matches the tapped row.
        HashMap<String, String> item = notifications.get(position);
        String type = item.get("type");
        Intent data = new Intent();
        int result;
        // Type "00" gives the firmware result with no extras. Types "01" and "02" give the car
        // location with the dashcam uuid. Types "03" to "05" give a video result.
        if ("00".equals(type)) {
            result = RESULT_FIRMWARE;
        } else if ("01".equals(type) || "02".equals(type)) {
            result = RESULT_CAR_LOCATION;
            data.putExtra("blackbox_uuid", item.get("blackbox_uuid"));
        } else if ("03".equals(type) || "04".equals(type) || "05".equals(type)) {
            // For example, "04" fails the first test and passes the second, giving
            // RESULT_PARKING_SHOCK; "05" falls through to RESULT_SOS.
            result = "03".equals(type) ? RESULT_DRIVING_SHOCK : "04".equals(type) ? RESULT_PARKING_SHOCK : RESULT_SOS;
            // Here the dashcam goes under the key "uuid", whereas the location result uses
            // "blackbox_uuid".
            data.putExtra("uuid", item.get("blackbox_uuid"));
            data.putExtra("nickname", item.get("blackbox_nickname"));
            data.putExtra("videoName", item.get("record_filename"));
        } else {
            // Any other type leaves the screen open and sets no result.
            return;
        }
        // The result is set before finish so that it reaches the caller.
        setResult(result, data);
        finish();
        overridePendingTransition(0, R.animator.slide_down_info);
    }
}
