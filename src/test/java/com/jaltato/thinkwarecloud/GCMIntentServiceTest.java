package com.jaltato.thinkwarecloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jaltato.thinkwarecloud.activity.LauncherActivity;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** A push from the cloud: the manifest's receiver hands it to the service, which stores and shows it. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest extends AppTestBase {

    @Test
    public void geofencePushIsStoredAndItsNotificationOpensTheApp() {
        RuntimeEnv.getInstance(context).setSessionId("signed-in");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("type", "01");
        push.putExtra("title", "Geofence");
        push.putExtra("message", "entered Home");
        push.putExtra("dateTime", "20260101120000");
        push.putExtra("blackbox", "{\"uuid\":\"F800PRO-0001\",\"model\":\"F800PRO\",\"nickname\":\"car\"}");
        push.putExtra("geofence", "{\"name\":\"Home\",\"lat\":\"37.5\",\"lng\":\"127.0\",\"radius\":\"500\","
                + "\"notificationType\":\"1\",\"state\":\"in\",\"id\":\"7\"}");
        context.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, work).create().handleIntent();

        ArrayList<HashMap<String, String>> stored = DatabaseManager.getSingleton(context).requestDataBase(500, null);
        assertEquals(1, stored.size());
        assertEquals("F800PRO-0001", stored.get(0).get("blackbox_uuid"));
        assertEquals("Home", stored.get(0).get("geofence_name"));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("notification", open.getStringExtra("call"));
        assertEquals("F800PRO-0001", open.getStringExtra("uuid"));
        assertEquals(LauncherActivity.class.getName(),
                context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }
}
