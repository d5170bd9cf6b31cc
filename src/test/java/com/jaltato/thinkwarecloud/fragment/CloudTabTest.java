/*
 * Drives MainActivity through the cloud tab against the HTTP server held in cloud. Each test signs
 * in with openCloudTabSignedIn, moves through the ViewPager of dashcam pages and the screens
 * opened from them, and checks what the app shows against what the server reports. The server's
 * state is changed or read directly: command, uploadDriveLog and usage post JSON, command and
 * usage with the app's session, and status probes a URL. UI work runs only inside waitFor polls
 * and explicit looper idling. closeMainScreen tears the activity down after each test so no
 * leftover screen reacts later.
 */
package com.jaltato.thinkwarecloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;
import com.jaltato.thinkwarecloud.adapter.RecListBaseAdapter;
import com.jaltato.thinkwarecloud.adapter.RecListWifiAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.data.ListItem;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.player.mediaplayer.DashcamMediaPlayer;
import com.jaltato.thinkwarecloud.player.vlc.VlcPlayer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The cloud tab: the account's dashcams with their last drive log, the remote live
 * stream, the car location, the per-dashcam cloud menu with its event videos and service usage,
 * each from the screen where a user starts it, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTabTest extends AppTestBase {

    /**
     * Kept so closeMainScreen can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * Reassigned inside the wait in openCloudTabSignedIn, since the tab's view may be rebuilt
     * after sign-in.
     */
    private ViewPager pager;

    /**
     * Opens the cloud tab and signs in there as a new user does: the tab's sign-in page opens the
     * stand-in's login page in the browser, the browser's return link comes back to the app.
     */
    private void openCloudTabSignedIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        View tab = activity.findViewById(R.id.main_layout_menu_button_live);
        // The tab button is tapped only once it is enabled.
        waitFor("the cloud tab enabled", 15000, tab::isEnabled);
        tab.performClick();
        waitFor("the cloud tab", 5000, () -> current() instanceof MainMenuLiveFrag);
        pager = current().getView().findViewById(R.id.frag_main_menu_live_map_viewpager);
        // The sign-in button sits inside the pager and appears only once the pager has built its
        // page.
        waitFor("the sign-in page", 5000, () -> pager.findViewById(R.id.frag_main_menu_live_noti_view_button) != null);
        pager.findViewById(R.id.frag_main_menu_live_noti_view_button).performClick();

        signInOnTheLoginPage(main);
        // The pager is looked up again on each poll. More than one page means at least one dashcam
        // page besides the page for registering another, as the three-page count below shows.
        waitFor("the dashcams' pages", 15000, () -> current() instanceof MainMenuLiveFrag && current().getView() != null
                && (pager = current().getView().findViewById(R.id.frag_main_menu_live_map_viewpager)).getAdapter() != null
                && pager.getAdapter().getCount() > 1);
    }

    /** The main screen is closed, so no screen of this test hears the dashcam's disconnect afterwards. */
    @After
    public void closeMainScreen() {
        // Null when the screen was never built, so the teardown runs only for tests that opened
        // it.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * The fragment now in the main container; it changes as the user moves between screens.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    /** The page of the pager now shown. */
    private View page(int position) throws Exception {
        // Jumps to the page without animation. The ViewPager keeps nearby pages as children whose
        // index need not match their page, so the child is found through the position in its
        // private layout params. A page outside the kept range fails with an AssertionError.
        pager.setCurrentItem(position, false);
        waitFor("page " + position, 5000, () -> pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if ((int) ReflectionHelpers.getField(child.getLayoutParams(), "position") == position) {
                return child;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The player once it plays the stream (the URL answered). */
    private MediaPlayer waitForPlayer(DashcamMediaPlayer player) throws Exception {
        // mediaPlayer is read by reflection and stays null until the player creates it, so both
        // null and not-yet-playing keep the wait going.
        waitFor("the stream playing", 15000, () -> ReflectionHelpers.getField(player, "mediaPlayer") != null
                && ((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    /** The HTTP status of a GET. */
    private static int status(String url) {
        // Exceptions become AssertionError so the method can run inside waitFor conditions, which
        // cannot throw checked exceptions; a 404 comes back as a code rather than being thrown.
        try {
            HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
            try {
                return get.getResponseCode();
            } finally {
                get.disconnect();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A value of the dashcam's usage as the stand-in now counts it (servicelimit.getUsageInfo). */
    private String usage(String uuid, String key) {
        // Reads one string field from the first element of the answer's body; for example,
        // useDownNum reads "30" once the download test reaches the month's limit.
        try {
            return command("servicelimit.getUsageInfo", new JSONObject().put("uuid", uuid)).getJSONObject(0).getString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a command to the stand-in in the app's session; the body of its answer, if any. */
    private JSONArray command(String name, JSONObject body) {
        try {
            // A POST to the server's /sgw/ path named after the command, carrying the app's own
            // session-id so the server answers as it would the signed-in app.
            HttpURLConnection post = (HttpURLConnection) new URL(cloud.getUrl() + "/sgw/" + name).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("session-id", RuntimeEnv.getInstance(activity).getSessionId());
            try (OutputStream out = post.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The whole reply is read as UTF-8 JSON; optJSONArray gives null when the reply has no
            // body array.
            String reply = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(reply).optJSONArray("body");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails with a ClassCastException if the id does not belong to a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cloudTabPagesTheAccountsDashcamsWithTheirLastDriveLog() throws Exception {
        openCloudTabSignedIn();
        assertEquals("two dashcams and the page that registers another", 3, pager.getAdapter().getCount());
        View first = page(0);
        assertEquals("F800PRO", text(first, R.id.live_page_name));
        assertEquals("2024.05.01 09:00", text(first, R.id.live_page_time));
        View second = page(1);
        assertEquals("T700", text(second, R.id.live_page_name));
        assertEquals("2024.05.01 18:15", text(second, R.id.live_page_time));
        // One dot per page; dot 1 is selected because page(1) was the last page made current.
        View indicator = current().getView().findViewById(R.id.frag_main_menu_live_map_viewpager_indicator);
        assertEquals(3, ((ViewGroup) indicator).getChildCount());
        assertTrue(((ViewGroup) indicator).getChildAt(1).isSelected());
        screen("MainMenuLiveFrag", "dashcams F800PRO and T700 with their last drive logs");

        // the T700 drives on; its page's refresh asks for its drive log alone and stays on the page
        uploadDriveLog("T700-0002", "35.1800", "129.0800", "20", "20240501190500");
        // Taps the refresh button of page 1 only, after the T700's new drive log was posted.
        second.findViewById(R.id.frag_main_menu_live_location_view_button).performClick();
        // page(1) may throw while the pager rebuilds, so any exception or failed lookup counts as
        // "not yet" instead of failing the test. The upload's 20240501190500 should appear as
        // "2024.05.01 19:05".
        waitFor("the T700's new drive log", 15000, () -> {
            try {
                return "2024.05.01 19:05".equals(text(page(1), R.id.live_page_time));
            } catch (Exception | AssertionError notYet) {
                return false;
            }
        });
        // The refresh left the pager on the T700's page, and page 0 kept its earlier time.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2024.05.01 09:00", text(page(0), R.id.live_page_time));

        // a dashcam registered since has no drive log yet: its page's refresh gets an empty list and keeps the pages
        command("blackbox.create", new JSONObject().put("uuid", "F800PRO-0003").put("model", "F800PRO")
                .put("nickname", "TmV3\n").put("communicationYn", "N"));
        ((MainMenuLiveFrag) current()).uiUpdate();
        // Four pages: the three dashcams and the registering page.
        waitFor("the new dashcam's page", 15000, () -> pager.getAdapter().getCount() == 4);
        page(2).findViewById(R.id.frag_main_menu_live_location_view_button).performClick();
        // Runs the tap's posted work, then waits until the latest dialog is no longer showing.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the refresh answered", 15000, () -> !ShadowDialog.getLatestDialog().isShowing());
        // The empty answer kept all four pages.
        assertEquals(4, pager.getAdapter().getCount());
    }

    /** The dashcam uploads where it is to the stand-in. */
    private void uploadDriveLog(String uuid, String lat, String lng, String speed, String dateTime) throws Exception {
        // Posted without a session header. dateTime uses yyyyMMddHHmmss, as in 20240501190500, and
        // the server must answer 200.
        HttpURLConnection upload = (HttpURLConnection) new URL(cloud.getUrl() + "/device/drivelog").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(new JSONObject().put("uuid", uuid).put("lat", lat).put("lng", lng).put("azimuth", "0")
                    .put("speed", speed).put("dateTime", dateTime).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, upload.getResponseCode());
    }

    @Test
    public void remoteLiveStreamOpensOverTlsAndReportsEveryTenSeconds() throws Exception {
        openCloudTabSignedIn();
        // The JVM-wide default TLS factory is swapped for the server's client factory so HTTPS to
        // its secure URL is accepted; finally restores it so later tests keep the usual factory.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.getClientSocketFactory());
        try {
            // Page 1 is the T700; its live button starts the player activity.
            page(1).findViewById(R.id.frag_main_menu_live_button).performClick();
            waitFor("the player started", 15000, () -> shadowOf(activity).peekNextStartedActivity() != null);
            ActivityController<DashcamMediaPlayer> player = follow(activity, DashcamMediaPlayer.class);
            String url = player.get().getIntent().getStringExtra(MainMenuLiveFrag.REMOTE_LIVE_URL);
            // The stream URL is on the secure address and names the T700 and its F position.
            assertTrue(url, url.startsWith(cloud.getSecureUrl() + "/files/stream/T700-0002_F"));
            assertEquals(200, status(url));
            // the stream drops before the player looks: it asks again each second until the URL answers
            JSONObject stream = new JSONObject().put("uuid", "T700-0002").put("position", "F");
            command("blackbox.stream", stream.put("status", "STOP"));
            ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_1).performClick();
            // A retryCount of 2 or more shows the player asked at least twice while the stream was
            // stopped, and it has no media player yet.
            waitFor("the player asking again", 15000, () -> (int) ReflectionHelpers.getField(player.get(), "retryCount") >= 2);
            assertNull(ReflectionHelpers.getField(player.get(), "mediaPlayer"));
            command("blackbox.stream", stream.put("status", "START"));
            MediaPlayer vlc = waitForPlayer(player.get());
            screen("DashcamMediaPlayer", "playing " + url);

            // six reports while playing, ten seconds apart, make the stand-in count a minute
            for (int i = 0; i < 6; i++) {
                // The current reply object is kept so the wait can tell when a new report's answer
                // has replaced it.
                Object answered = ReflectionHelpers.getField(player.get(), "reportingEntries");
                // Ten seconds of looper time trigger the next report. Six of them, 6 × 10 s = 60
                // s, make the minute the server counts as useLiveView "1".
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                waitFor("a report answered", 5000, () -> ReflectionHelpers.getField(player.get(), "reportingEntries") != answered);
            }
            waitFor("a minute of live view on the stand-in", 15000, () -> "1".equals(usage("T700-0002", "useLiveView")));
            assertTrue(vlc.isPlaying());

            // Closing the player must end the stream, so the URL then returns 404.
            player.pause().stop().destroy();
            waitFor("the stream stopped on the stand-in", 15000, () -> status(url) == 404);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }
    /** A test stand-in for the phone's geocoding service: the address of a point is its coordinates. */
    @Implements(Geocoder.class)
    public static class GeocoderStandIn {
        /**
         * Replaces Geocoder.getFromLocation with one Address, whatever maxResults is. Its line is
         * the coordinates at four decimals in the US locale, such as 37.5751, 126.9768, so the
         * expected text does not depend on the default locale's decimal sign.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, String.format(Locale.US, "%.4f, %.4f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void carLocationShowsTheStandInsPositionAndFollowsItsDriveLog() throws Exception {
        openCloudTabSignedIn();
        // The page's view opens CarLocationFrag for the F800PRO.
        page(0).findViewById(R.id.frag_main_menu_live_view).performClick();
        waitFor("the car location", 5000, () -> current() instanceof CarLocationFrag);
        View screen = current().getView();
        // The address text comes from GeocoderStandIn, so it reads as the drive log's coordinates.
        waitFor("the address", 15000, () -> text(screen, R.id.frag_car_location_address).equals("37.5751, 126.9768"));
        GoogleMap map = map();
        // The camera targets the car, and the car marker sits at the same point.
        assertEquals(37.5751, target(map).latitude, 1e-6);
        assertEquals(126.9768, car(map).longitude, 1e-6);
        // The time is shown with AM or PM: 09:00 as AM 09:00, and 12:30 as PM 12:30.
        assertEquals("2024.05.01 AM 09:00", text(screen, R.id.frag_car_location_address_time));
        screen("CarLocationFrag", text(screen, R.id.frag_car_location_address));

        // the dashcam reports a new position; the screen asks again every ten seconds
        uploadDriveLog("F800PRO-0001", "37.5796", "126.9770", "35", "20240501123000");
        // Ten seconds of looper time let the screen's next poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the new address", 15000, () -> text(screen, R.id.frag_car_location_address).equals("37.5796, 126.9770"));
        assertEquals(37.5796, target(map).latitude, 1e-6);
        assertEquals(37.5796, car(map).latitude, 1e-6);
        assertEquals("2024.05.01 PM 12:30", text(screen, R.id.frag_car_location_address_time));
        // Speed is shown in mph: 35 km/h × 0.621371 ≈ 21.75, shown as 22, so the value is rounded
        // rather than cut off.
        assertEquals("35 km/h in mph (US locale)", "22 " + activity.getString(R.string.mile_h), text(screen, R.id.frag_car_location_per_hour));
        screen("CarLocationFrag", "moved to " + text(screen, R.id.frag_car_location_address));

        // a speed with decimals
        uploadDriveLog("F800PRO-0001", "37.5796", "126.9770", "36.5", "20240501123100");
        // 36.5 km/h ≈ 22.68 mph, shown as 23.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("36.5 km/h in mph", 15000, () -> text(screen, R.id.frag_car_location_per_hour).equals("23 " + activity.getString(R.string.mile_h)));

        // the phone's own position: the first fix is shown and ends the request
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the button asks for updates.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.findViewById(R.id.frag_car_location_my_location_button).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5700);
        fix.setLongitude(126.9800);
        // This single fix moves the camera to the phone, and afterwards the listener list is
        // empty.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(37.5700, target(map).latitude, 1e-6);
        assertTrue("no more location updates", shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // the screen is left while its next poll is answered; the cloud tab asks for its list after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Leaves at once while the poll that just started is being answered; the wait then needs
        // the tab's pager to have an adapter again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor("the cloud tab's list again", 15000, () -> current() instanceof MainMenuLiveFrag && current().getView() != null
                && ((ViewPager) current().getView().findViewById(R.id.frag_main_menu_live_map_viewpager)).getAdapter() != null);
    }

    @Test
    public void requestsTheCloudCannotAnswerLeaveTheScreenFree() throws Exception {
        openCloudTabSignedIn();
        // The button is looked up before the URL changes.
        View live = page(1).findViewById(R.id.frag_main_menu_live_button);
        try (ServerSocket free = new ServerSocket(0)) {
            // Binding port 0 picks a free port, and closing it straight away leaves nothing
            // listening there, so requests to cloud.url are refused.
            System.setProperty("cloud.url", "http://127.0.0.1:" + free.getLocalPort());
        }
        live.performClick();
        // After the failure, the live button can be tapped again and the progress dialog is gone.
        waitFor("the live button clickable, the progress hidden", 15000, () -> live.isClickable() && !ShadowDialog.getLatestDialog().isShowing());

        // Clears earlier toasts so the latest one comes from this request.
        ShadowToast.reset();
        page(0).findViewById(R.id.frag_main_menu_live_view).performClick();
        waitFor("the car location", 5000, () -> current() instanceof CarLocationFrag);
        waitFor("the network error, the progress hidden", 15000, () -> !ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.network_error_noti).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Where the map stand-in's camera points. */
    private static LatLng target(GoogleMap map) {
        // Calls getCameraTarget on the map object by reflection.
        return ReflectionHelpers.callInstanceMethod(map, "getCameraTarget");
    }

    /** The position of the map stand-in's only marker, the car. */
    private static LatLng car(GoogleMap map) {
        // Exactly one marker is expected; more or fewer fail the test.
        List<Marker> markers = ReflectionHelpers.callInstanceMethod(map, "getMarkers");
        assertEquals(1, markers.size());
        return markers.get(0).getPosition();
    }

    /**
     * getMapAsync answers through a callback, so a one-slot array holds the map and the looper is
     * idled to run the callback; the result is null if the callback did not run.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.frag_car_location_map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A dashcam's cloud menu (MapSettingFrag), opened from its page, and one of its rows tapped. */
    private void openCloudMenuRow(int page, int row) throws Exception {
        // row is a string resource; the row tapped is the one whose PrefListItem title equals that
        // string.
        page(page).findViewById(R.id.frag_main_menu_live_map_more_button).performClick();
        waitFor("the cloud menu", 5000, () -> current() instanceof MapSettingFrag && current().getView() != null);
        ListView rows = current().getView().findViewById(R.id.pref_list);
        String title = activity.getString(row);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (title.equals(((PrefListItem) rows.getAdapter().getItem(i)).mTitle)) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row of the list whose item the test picks; fails when none. */
    private static void tap(ListView list, Predicate<Object> which) {
        // Each row gets a real view from the adapter, so handlers that read the clicked view
        // receive one; the predicate sees the adapter's item.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (which.test(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    /** Opens a video list of the cloud video menu; returns the record names it shows. */
    private List<String> openVideos(int category) throws Exception {
        waitFor("the cloud video menu", 5000, () -> current() instanceof CloudVideoFrag && current().getView() != null);
        // The cloud video menu's items are strings, compared with the category's text.
        tap(current().getView().findViewById(R.id.lv_listview), item -> activity.getString(category).equals(item));
        waitFor("the video list", 5000, () -> current() instanceof RecordListFrag && current().getView() != null);
        // the adapters share their rows: the screen's own list is in once it holds its files
        waitFor("the records", 15000, () -> ((RecordListFrag) current()).mTotalList != null
                && ((RecordListFrag) current()).mListAdapter.getCount() > 0);
        return records();
    }

    /**
     * Keeps only RECORD_ITEM rows, so the list holds file names alone, such as the single name in
     * the driving shock list.
     */
    private List<String> records() {
        ArrayList<String> names = new ArrayList<>();
        RecListWifiAdapter adapter = ((RecordListFrag) current()).mListAdapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).mType == RecListBaseAdapter.ItemType.RECORD_ITEM) {
                names.add(adapter.getItem(i).mItem.recordFileName);
            }
        }
        return names;
    }

    /** Opens the menu of the list's first record and picks one of its entries. */
    private void recordMenu(int entry) {
        // Builds the first record row's view and taps its menu button; the menu is then the latest
        // dialog, and its entry is matched by title.
        ListView list = current().getView().findViewById(R.id.lv_rec_list);
        RecListWifiAdapter adapter = ((RecordListFrag) current()).mListAdapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).mType == RecListBaseAdapter.ItemType.RECORD_ITEM) {
                adapter.getView(i, null, list).findViewById(R.id.rec_item_menu).performClick();
                break;
            }
        }
        Dialog menu = ShadowDialog.getLatestDialog();
        tap(menu.findViewById(R.id.dialog_list), item -> activity.getString(entry).equals(((PopupListAdapter.PopupListItem) item).title));
    }

    private void back(Class<?> to) throws Exception {
        // popBackStack is asynchronous, so the wait checks both the fragment's type and that its
        // view exists.
        activity.getSupportFragmentManager().popBackStack();
        waitFor("back to " + to.getSimpleName(), 5000, () -> to.isInstance(current()) && current().getView() != null);
    }

    @Test
    public void cloudEventVideosListPlayDownloadWithinTheQuotaAndDelete() throws Exception {
        // Reports 100000 blocks of room for the firmware directory.
        ShadowStatFs.registerStats(AmbaFile.getFirmwareDir(), 100000, 100000, 100000);
        openCloudTabSignedIn();
        openCloudMenuRow(1, R.string.str_cloud_video);
        waitFor("the cloud video menu", 5000, () -> current() instanceof CloudVideoFrag && current().getView() != null);
        assertEquals("driving shock, parking shock and SOS for the T700", 3,
                ((ListView) current().getView().findViewById(R.id.lv_listview)).getAdapter().getCount());

        String driving = "DRIVINGSHOCK_2024_05_01_17_40_12_F.mp4";
        assertEquals(Collections.singletonList(driving), openVideos(R.string.str_driving_shock_video));
        screen("DrivingShocksFrag", driving);
        ListView list = current().getView().findViewById(R.id.lv_rec_list);
        // Tapping a record starts VlcPlayer, with the file's URL on the server as videoPath.
        tap(list, item -> ((ListItem) item).mType == RecListBaseAdapter.ItemType.RECORD_ITEM);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VlcPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(cloud.getUrl() + "/files/records/" + driving, play.getStringExtra("videoPath"));

        // Chooses download from the record's menu and confirms it with BUTTON_2 of the dialog that
        // follows.
        recordMenu(R.string.common_download);
        waitFor("the download confirmation", 15000, () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();
        File saved = new File(AmbaFile.getVideoDir() + driving);
        // The file is complete at 204800 bytes, which is 200 KiB.
        waitFor("the record saved", 15000, () -> saved.length() == 204800);
        // The server counts this download as the 30th, which the screen shows as 30 of 30 for the
        // month.
        waitFor("the download counted", 15000, () -> "30".equals(usage("T700-0002", "useDownNum")));
        screen("DrivingShocksFrag", "downloaded " + driving + ", 30 of 30 downloads this month");

        back(CloudVideoFrag.class);
        assertEquals(Collections.singletonList("PARKINGSHOCK_2024_05_01_23_05_40_F.mp4"), openVideos(R.string.str_parking_shock_video));
        // The dialog shown before the tap is kept, so only a newer dialog can satisfy the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        recordMenu(R.string.common_download);
        // With 30 of 30 used, the parking shock download is refused with the monthly limit message
        // instead of a confirmation.
        waitFor("the monthly limit", 15000, () -> ShadowDialog.getLatestDialog() != before
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.str_usage_limit_month)));
        // Nothing was saved, and the count stayed at 30.
        assertFalse(new File(AmbaFile.getVideoDir() + "PARKINGSHOCK_2024_05_01_23_05_40_F.mp4").exists());
        assertEquals("30", usage("T700-0002", "useDownNum"));
        screen("ParkingShocksFrag", "download refused at the monthly limit");

        back(CloudVideoFrag.class);
        String sos = "SOS_2024_05_01_18_00_05_F.mp4";
        assertEquals(Collections.singletonList(sos), openVideos(R.string.menu_sos_video));
        // Delete from the menu removes the row and the server's file, which then answers 404.
        recordMenu(R.string.common_delete);
        waitFor("the record gone from the list", 15000, () -> records().isEmpty());
        assertEquals(404, status(cloud.getUrl() + "/files/records/" + sos));
        screen("SOSFrag", "deleted " + sos);
    }

    @Test
    public void severalCheckedEventVideosAreDownloadedAndEachCountedOnce() throws Exception {
        ShadowStatFs.registerStats(AmbaFile.getFirmwareDir(), 100000, 100000, 100000);
        openCloudTabSignedIn();
        openCloudMenuRow(0, R.string.str_cloud_video);
        List<String> parking = Arrays.asList("PARKINGSHOCK_2024_05_01_22_10_03_F.mp4", "PARKINGSHOCK_2024_05_01_22_10_03_R.mp4");
        assertEquals(parking, openVideos(R.string.str_parking_shock_video));
        // RIGHT_RIGHT, then select-all, then RIGHT_LEFT: every record in the list is checked, and
        // the confirmation that follows covers them together.
        activity.getTitlebar().getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).performClick();
        current().getView().findViewById(R.id.chk_all_select).performClick();
        activity.getTitlebar().getButton(TitleBarFrag.ButtonIndex.RIGHT_LEFT).performClick();
        waitFor("the download confirmation", 15000, () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();
        // Both the front and the rear file must reach 153600 bytes.
        waitFor("both records saved", 15000, () -> parking.stream().allMatch(name -> new File(AmbaFile.getVideoDir() + name).length() == 153600));
        // Two downloads give useDownNum "2", one for each file.
        waitFor("the downloads counted", 15000, () -> "2".equals(usage("F800PRO-0001", "useDownNum")));
        JSONArray listed = command("record.recordlist", new JSONObject().put("uuid", "F800PRO-0001").put("recordMode", "02"));
        assertEquals(2, listed.length());
        for (int i = 0; i < listed.length(); i++) {
            // Each listed record has a downCount of 1, so no file was counted twice.
            assertEquals(listed.getJSONObject(i).getString("recordFileName"), 1, listed.getJSONObject(i).getInt("downCount"));
        }
    }

    @Test
    public void serviceUsageShowsTheStandInsCounts() throws Exception {
        openCloudTabSignedIn();
        openCloudMenuRow(1, R.string.str_service_usage_info);
        waitFor("the usage screen", 5000, () -> current() instanceof ServiceUsageInformationFrag && current().getView() != null);
        ListView rows = current().getView().findViewById(R.id.frag_listview);
        // the T700 streams and uploads SOS videos over its own modem: its SOS count and data, no download count
        String sos = String.format(activity.getString(R.string.str_service_usage_info_times_month), "1", "20");
        // Rows appear once the usage request is answered; each row is an array of strings, and the
        // text must match an element whole.
        waitFor("the SOS count", 15000, () -> rows.getAdapter().getCount() > 0 && shows(rows.getAdapter(), sos));
        assertTrue(shows(rows.getAdapter(), String.format(activity.getString(R.string.str_service_usage_info_mb_month), "0", "1024")));
        // No download count line appears for this dashcam.
        assertFalse(shows(rows.getAdapter(), String.format(activity.getString(R.string.str_service_usage_info_times_month), "29", "30")));
        assertTrue(shows(rows.getAdapter(), String.format(activity.getString(R.string.str_service_usage_info_minutes_month), "0", "60")));
        assertTrue(shows(rows.getAdapter(), String.format(activity.getString(R.string.str_service_usage_info_current), "2024.04.15")));
        screen("ServiceUsageInformationFrag", sos);
    }

    /**
     * Each adapter item is a String array, and one of its elements must equal the text exactly.
     */
    private static boolean shows(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (Arrays.asList((String[]) adapter.getItem(i)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a text view under root shows the text. */
    private static boolean shows(View root, String text) {
        // Searches the view tree depth first and returns true at the first TextView whose text
        // equals the given one.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
