/*
 * Drives the app's push handling end to end under Robolectric. Each test signs in through
 * MainActivity's cloud tab and the web login page, then fakes pushes by broadcasting a GCM receive
 * intent and running the GCMIntentService it starts on the test thread. Results are read back from
 * the shadow notification manager, the app's ACTION_PUSH broadcasts, NotificationActivity's list
 * and the push id the cloud server stored. A tap is followed from a notification's content intent
 * through LauncherActivity to the MainActivity intent it starts, which then opens a record list or
 * the car location screen.
 */
package com.jaltato.thinkwarecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jaltato.thinkwarecloud.activity.LauncherActivity;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.activity.NotificationActivity;
import com.jaltato.thinkwarecloud.activity.WebLogin;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.fragment.CarLocationFrag;
import com.jaltato.thinkwarecloud.fragment.DrivingShocksFrag;
import com.jaltato.thinkwarecloud.fragment.MainMenuLiveFrag;
import com.jaltato.thinkwarecloud.fragment.MapSettingFrag;
import com.jaltato.thinkwarecloud.fragment.SOSFrag;
import com.jaltato.thinkwarecloud.player.vlc.VlcPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Push and notifications: a push received, stored, broadcast and shown; the push token
 * sent to the cloud; the notification list; the pushed event opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    /**
     * The action of the broadcast the app sends after it handles a push; the first test keeps only
     * broadcasts with this action and reads their type extra.
     */
    private static final String ACTION_PUSH = "com.jaltato.thinkwarecloud.ACTION_PUSH";
    /**
     * Dashcam uuid put in every push's blackbox JSON and in the emergency detail; the notification
     * list's results must hand it back.
     */
    private static final String UUID = "F800PRO-0001";
    /**
     * Record file names sent as recordFileName; the tests expect them back as the videoName extra
     * of the player intent and of the SOS result.
     */
    private static final String DRIVING = "DRIVINGSHOCK_2024_05_01_08_45_10_F.mp4";
    private static final String SOS = "SOS_2024_05_01_08_50_00_F.mp4";

    /**
     * Set by signedIn, so a test can later destroy this activity to stand for the app being closed
     * before a tap.
     */
    private ActivityController<MainActivity> main;

    /** MainActivity on its cloud tab, signed in on the cloud's login page as a new user does. */
    private MainActivity signedIn() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        View tab = activity.findViewById(R.id.main_layout_menu_button_live);
        // The cloud tab is not clickable at first, so the click waits until the tab turns enabled.
        waitFor("the cloud tab enabled", 15000, tab::isEnabled);
        tab.performClick();
        // The tab click swaps the page in frag_main; the wait ends once the cloud menu fragment is
        // the one shown.
        waitFor("the cloud tab", 5000, () -> current(activity) instanceof MainMenuLiveFrag);
        // Starts the browser intent that signInOnTheLoginPage picks out of MainActivity's started
        // activities and posts the seed user's form to.
        WebLogin.getInstance().login(activity);
        signInOnTheLoginPage(main);
        return activity;
    }

    /**
     * The fragment in the main container; null when none is there, so the instanceof checks on it
     * are then false.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    /**
     * What the push service does: the GCM message broadcast to the app, whose receiver hands it to
     * GCMIntentService. Time is the push's HHmmss; the detail is the type's JSON under its key.
     */
    private void push(String type, String time, String key, JSONObject detail) throws Exception {
        // The package is set so that only this app's receivers get the GCM receive broadcast.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        gcm.putExtra("version", "1");
        gcm.putExtra("type", type);
        // Title and message carry the type, e.g. type "03" gives title "push 03" and message
        // "event 03", which the tests match on.
        gcm.putExtra("title", "push " + type);
        gcm.putExtra("message", "event " + type);
        // The day is fixed and the caller gives the time: "080400" makes "20260101080400", which
        // the list later shows as "2026.01.01 AM 08:04".
        gcm.putExtra("dateTime", "20260101" + time);
        // The nickname set here is the one the notification text shows in brackets before the
        // message.
        gcm.putExtra("blackbox", new JSONObject().put("uuid", UUID).put("model", "F800PRO").put("nickname", "F800PRO").toString());
        // The detail goes in as a JSON string under the type's key, not as a nested object.
        gcm.putExtra(key, detail.toString());
        context.sendBroadcast(gcm);
        // sendBroadcast only queues the intent; idling the main looper runs the receiver, which
        // starts the service checked next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the push is stored,
        // broadcast and shown before push returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    /**
     * Record pushes (types 03, 04, 05) differ only in type, time and file; the play path is
     * "/record/" followed by the file name.
     */
    private void pushRecord(String type, String time, String fileName) throws Exception {
        push(type, time, "record", new JSONObject().put("recordFileName", fileName).put("recordPlayUrl", "/record/" + fileName));
    }

    /**
     * Type 01, with every detail value given as a string.
     */
    private void pushGeofence(String time) throws Exception {
        push("01", time, "geofence", new JSONObject().put("name", "Home").put("lat", "37.5665").put("lng", "126.9780")
                .put("radius", "500").put("notificationType", "1").put("state", "in").put("id", "7"));
    }

    /**
     * Type 02; its detail repeats the push's own dateTime and the dashcam uuid.
     */
    private void pushEmergency(String time) throws Exception {
        push("02", time, "emergency", new JSONObject().put("dateTime", "20260101" + time).put("uuid", UUID)
                .put("deviceMode", "1").put("alert", "1").put("lat", "37.5751").put("lng", "126.9768").put("azimuth", "180")
                .put("speed", "0").put("gPeak", "2.5").put("eCall", "N"));
    }

    /**
     * Every notification posted so far in this test, read through the shadow notification manager.
     */
    private static List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The notification shown with this title. */
    private static Notification shown(String title) {
        // Returns the first match; titles are "push " plus the type, so they stay distinct as long
        // as a test sends each type once.
        for (Notification notification : shown()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    private static ListView list(NotificationActivity activity) {
        return (ListView) activity.findViewById(R.id.select_list);
    }

    /** The titles the notification list shows, top down. */
    private static List<String> titles(NotificationActivity activity) {
        // Rows are built with getView(i, null, list), so rows that a laid-out list would not yet
        // show are counted too.
        ListView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.notification_item_title)).getText().toString());
        }
        return titles;
    }

    /** A tap on the notification: the app's launcher, and the main screen's intent it starts. */
    private Intent tap(Notification notification) throws Exception {
        // The intent a tap would fire, taken from the notification's PendingIntent without sending
        // it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap must resolve to the launcher, not straight to MainActivity.
        assertEquals(LauncherActivity.class.getName(), context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        // The launcher finishes once its start work is done; only then has it started
        // MainActivity.
        waitFor("the launcher done", 15000, launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Skips anything else the launcher started until the MainActivity intent.
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(launcher).getNextStartedActivity();
        }
        return next;
    }

    /** The player the screen started, once it starts one. */
    private Intent played(MainActivity activity) throws Exception {
        // Peeking leaves the started intent in place, so the check can repeat until the top one is
        // the VLC player.
        waitFor("the player", 15000, () -> shadowOf(activity).peekNextStartedActivity() != null
                && VlcPlayer.class.getName().equals(shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
        // Now consumes the player intent the wait found.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The file names a record list shows (its rows may drop the name's leading kind). */
    private static List<String> listed(Fragment recordList) {
        // Rows are built with getView as in titles; rows without a rec_item_name view add nothing.
        ListView list = recordList.getView().findViewById(R.id.lv_rec_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.rec_item_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    @Test
    public void eachPushTypeIsStoredBroadcastShownAndListed() throws Exception {
        MainActivity activity = signedIn();
        View newDot = activity.findViewById(R.id.titlebar_badge_new);
        // Before any push the new-notification dot is hidden, so its later showing is caused by
        // the first push.
        assertEquals(View.GONE, newDot.getVisibility());

        pushGeofence("080000");
        // The dot is set asynchronously, so the test waits for it rather than asserting at once.
        waitFor("the cloud tab's new-notification dot", 5000, () -> newDot.getVisibility() == View.VISIBLE);
        // Times rise one minute per push, which fixes the newest-first order checked below.
        pushEmergency("080100");
        pushRecord("03", "080200", DRIVING);
        pushRecord("04", "080300", "PARKINGSHOCK_2024_05_01_22_10_03_F.mp4");
        pushRecord("05", "080400", SOS);

        List<String> types = new ArrayList<>();
        // All broadcasts the application sent in this test, in order; only ACTION_PUSH ones are
        // kept.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ACTION_PUSH.equals(broadcast.getAction())) {
                types.add(String.valueOf(broadcast.getStringExtra("type")));
            }
        }
        // The geofence and emergency broadcasts carry no type extra, so String.valueOf turns the
        // missing value into "null"; record pushes carry their type.
        assertEquals(List.of("null", "null", "03", "04", "05"), types);

        List<Notification> shown = shown();
        // One notification per push: five pushes, five notifications.
        assertEquals(5, shown.size());
        for (Notification notification : shown) {
            String title = notification.extras.getString(Notification.EXTRA_TITLE);
            assertTrue(title, title.startsWith("push 0"));
            // The text is the nickname in brackets followed by the message, e.g. "[F800PRO]event
            // 03".
            assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("[F800PRO]event 0"));
        }

        // A fresh list screen reads the stored pushes, which also checks that they were stored.
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The list is newest first, the reverse of the sending order above.
        assertEquals(List.of("push 05", "push 04", "push 03", "push 02", "push 01"), titles(list));
        View newest = list(list).getAdapter().getView(0, null, list(list));
        // Worked example of the date format: the 05 push's "20260101080400" shows as "2026.01.01
        // AM 08:04", seconds dropped.
        assertEquals("2026.01.01 AM 08:04", ((TextView) newest.findViewById(R.id.notification_item_date)).getText().toString());
    }

    @Test
    public void pushTokenReachesTheCloud() throws Exception {
        signedIn();
        // the app opened again, now with a session
        Robolectric.buildActivity(MainActivity.class).setup();
        // The token the app would register; the cloud must end up holding this same value.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The cloud keeps the push id per phone, keyed by this device UUID.
        String device = RuntimeEnv.getInstance(context).getDeviceUUID();
        // The token is sent in the background after the second start, so the test polls the cloud
        // for up to ten seconds.
        waitFor("the token at the cloud", 10000, () -> token.equals(cloud.getPushRegId(device)));
    }

    @Test
    public void notificationListReturnsEachKindAndDeletesOneOrAll() throws Exception {
        MainActivity activity = signedIn();
        // No emergency push here, so the list has four rows: 05, 04, 03, 01.
        pushGeofence("090000");
        pushRecord("03", "090100", DRIVING);
        pushRecord("04", "090200", "PARKINGSHOCK_2024_05_01_22_10_03_F.mp4");
        pushRecord("05", "090300", SOS);

        // newest first: 05, 04, 03, 01
        int[] results = {NotificationActivity.RESULT_SOS, NotificationActivity.RESULT_PARKING_SHOCK,
                NotificationActivity.RESULT_DRIVING_SHOCK, NotificationActivity.RESULT_CAR_LOCATION};
        // Holds the SOS row's result data, replayed into MainActivity after the loop.
        Intent sos = null;
        for (int i = 0; i < results.length; i++) {
            // The title-bar badge opens NotificationActivity each round; follow builds the one
            // MainActivity started last.
            activity.findViewById(R.id.titlebar_badge_button).performClick();
            NotificationActivity list = follow(activity, NotificationActivity.class).get();
            // Tapping a row does not remove it (the list below still holds four rows), so round i
            // reaches the i-th kind.
            shadowOf(list(list)).performItemClick(i);
            assertTrue(list.isFinishing());
            assertEquals(results[i], shadowOf(list).getResultCode());
            Intent data = shadowOf(list).getResultIntent();
            // The car-location result (i == 3) carries the uuid as "blackbox_uuid"; the record
            // results use "uuid".
            assertEquals(UUID, data.getStringExtra(i == 3 ? "blackbox_uuid" : "uuid"));
            if (i == 0) {
                sos = data;
                assertEquals("F800PRO", data.getStringExtra("nickname"));
                assertEquals(SOS, data.getStringExtra("videoName"));
            }
        }

        // the SOS result opens the cloud menu of the dashcam and its SOS list on top
        shadowOf(activity).receiveResult(new Intent(activity, NotificationActivity.class), NotificationActivity.RESULT_SOS, sos);
        // Feeding the SOS result to MainActivity opens the SOS list asynchronously, so the test
        // waits for it.
        waitFor("the SOS list", 15000, () -> current(activity) instanceof SOSFrag);
        // The SOS list plays the pushed record itself; the player gets its file name.
        assertEquals(SOS, played(activity).getStringExtra("videoName"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Popping the SOS list shows the dashcam's cloud menu, which shows it was placed on top of
        // that menu.
        assertTrue(current(activity) instanceof MapSettingFrag);

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Row 1 is "push 04"; deleting it leaves 05, 03 and 01.
        View row = list(list).getAdapter().getView(1, null, list(list));
        row.findViewById(R.id.notification_item_delete).performClick();
        assertEquals(List.of("push 05", "push 03", "push 01"), titles(list));
        list.findViewById(R.id.select_delete_all).performClick();
        assertEquals(0, list(list).getAdapter().getCount());
        // With no rows left, the list's empty-state view shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.select_empty).getVisibility());
        // Delete-all also clears the stored notifications, not just the shown rows.
        assertTrue(DatabaseManager.getSingleton(context).requestDataBase(DatabaseManager.SELECT_NOTIFICATION, null).isEmpty());
    }

    @Test
    public void tappingAPushOpensItsRecordOrTheCarLocation() throws Exception {
        signedIn();
        pushRecord("03", "100000", DRIVING);
        pushGeofence("100100");

        // the driving-shock push tapped with the app closed: the dashcam's cloud menu, its
        // driving-shock list with the record, played
        main.pause().stop().destroy();
        // The notification's tap, traced through the launcher, gives the intent a new MainActivity
        // is built with.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap(shown("push 03"))).setup();
        MainActivity video = opened.get();
        waitFor("the driving-shock list", 15000, () -> current(video) instanceof DrivingShocksFrag);
        // The driving-shock list starts the player with the pushed file.
        Intent player = played(video);
        assertEquals(DRIVING, player.getStringExtra("videoName"));
        List<String> names = listed(current(video));
        assertEquals(1, names.size());
        // A row may show the whole name or a tail of it; an empty name is refused, since every
        // string ends with "".
        assertTrue(names.get(0), !names.get(0).isEmpty() && DRIVING.endsWith(names.get(0)));
        video.getSupportFragmentManager().popBackStackImmediate();
        // As with SOS, the list sits on top of the dashcam's cloud menu.
        assertTrue(current(video) instanceof MapSettingFrag);

        // the geofence push tapped with the app open (MainActivity is single-task): the car's location
        opened.newIntent(tap(shown("push 01")));
        // The same activity gets the geofence tap as a new intent, so the waits below read from
        // it.
        MainActivity location = video;
        waitFor("the car location", 15000, () -> current(location) instanceof CarLocationFrag);
        // The car location page is opened for the pushed dashcam's uuid.
        assertEquals(UUID, current(location).getArguments().getString("uuid"));
        TextView speed = current(location).getView().findViewById(R.id.frag_car_location_per_hour);
        // The speed field is filled once the car's last drive log arrives, so the test polls until
        // it starts with "0 ".
        waitFor("the car's last drive log", 15000, () -> speed.getText().toString().startsWith("0 "));
    }
}
