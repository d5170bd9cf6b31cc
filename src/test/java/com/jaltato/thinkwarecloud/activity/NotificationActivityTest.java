package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The stored pushes, and the result each kind gives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private static void store(String type, String fileName) {
        EntryBase push = new EntryBase();
        push.setValue("type", type);
        push.setValue("title", "push " + type);
        push.setValue("message", "message " + type);
        push.setValue("dateTime", "20260101120000");
        push.setValue("blackbox_uuid", "F800PRO-0001");
        push.setValue("blackbox_nickname", "car");
        push.setValue("record_filename", fileName);
        DatabaseManager.getSingleton(DashcamApplication.getContext()).requestDataBase(301, push);
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Util.PERMISSIONS);
    }

    private ShadowActivity tap(int position) {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.select_list);
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(position);
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void eachKindOfPushOpensItsScreen() {
        store("00", null);
        store("01", null);
        store("04", "PARKING_0001.mp4");
        store("05", "SOS_0001.mp4");

        // newest first: 05, 04, 01, 00
        ShadowActivity parking = tap(1);
        assertEquals(NotificationActivity.RESULT_PARKING_SHOCK, parking.getResultCode());
        Intent data = parking.getResultIntent();
        assertEquals("F800PRO-0001", data.getStringExtra("uuid"));
        assertEquals("car", data.getStringExtra("nickname"));
        assertEquals("PARKING_0001.mp4", data.getStringExtra("videoName"));

        assertEquals(NotificationActivity.RESULT_SOS, tap(0).getResultCode());
        ShadowActivity location = tap(2);
        assertEquals(NotificationActivity.RESULT_CAR_LOCATION, location.getResultCode());
        assertEquals("F800PRO-0001", location.getResultIntent().getStringExtra("blackbox_uuid"));
        assertEquals(NotificationActivity.RESULT_FIRMWARE, tap(3).getResultCode());
    }
}
