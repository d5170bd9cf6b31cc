package com.jaltato.thinkwarecloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.player.mediaplayer.DashcamMediaPlayer;

import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The cloud tab (issue 11): the account's dashcams with their last drive log, the remote live
 * stream, the car location, the per-dashcam cloud menu with its event videos and service usage,
 * each from the screen where a user starts it, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTabTest extends AppTestBase {

    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private ViewPager pager;

    /**
     * Opens the cloud tab and signs in there as a new user does: the tab's sign-in page opens the
     * stand-in's login page in the browser, the browser's return link comes back to the app.
     */
    private void openCloudTabSignedIn() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        View tab = activity.findViewById(R.id.main_layout_menu_button_live);
        waitFor("the cloud tab enabled", 15000, tab::isEnabled);
        tab.performClick();
        waitFor("the cloud tab", 5000, () -> current() instanceof MainMenuLiveFrag);
        pager = current().getView().findViewById(R.id.frag_main_menu_live_map_viewpager);
        waitFor("the sign-in page", 5000, () -> pager.findViewById(R.id.frag_main_menu_live_noti_view_button) != null);
        pager.findViewById(R.id.frag_main_menu_live_noti_view_button).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the login page opened", browser);
        HttpURLConnection form = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode("driver@example.com", "UTF-8") + "&password=drive1234")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        main.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(form.getHeaderField("Location"))));
        RuntimeEnv env = RuntimeEnv.getInstance(activity);
        waitFor("the session", 15000, () -> !env.getSessionId().isEmpty());
        waitFor("the dashcams' pages", 15000, () -> current() instanceof MainMenuLiveFrag && current().getView() != null
                && (pager = current().getView().findViewById(R.id.frag_main_menu_live_map_viewpager)).getAdapter() != null
                && pager.getAdapter().getCount() > 1);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    /** The page of the pager now shown. */
    private View page(int position) throws Exception {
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
        waitFor("the stream playing", 15000, () -> ReflectionHelpers.getField(player, "mediaPlayer") != null
                && ((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    /** The HTTP status of a GET. */
    private static int status(String url) {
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
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(cloud.getUrl() + "/sgw/servicelimit.getUsageInfo").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("session-id", RuntimeEnv.getInstance(activity).getSessionId());
            try (OutputStream out = post.getOutputStream()) {
                out.write(new JSONObject().put("uuid", uuid).toString().getBytes(StandardCharsets.UTF_8));
            }
            String reply = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(reply).getJSONArray("body").getJSONObject(0).getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cloudTabPagesTheAccountsDashcamsWithTheirLastDriveLog() throws Exception {
        openCloudTabSignedIn();
        assertEquals("two dashcams and the page that registers another", 3, pager.getAdapter().getCount());
        View first = page(0);
        assertEquals("F800PRO", text(first, R.id.uia_live_page_name));
        assertEquals("2024.05.01 09:00", text(first, R.id.uia_live_page_time));
        View second = page(1);
        assertEquals("T700", text(second, R.id.uia_live_page_name));
        assertEquals("2024.05.01 18:15", text(second, R.id.uia_live_page_time));
        View indicator = current().getView().findViewById(R.id.frag_main_menu_live_map_viewpager_indicator);
        assertEquals(3, ((android.view.ViewGroup) indicator).getChildCount());
        assertTrue(((android.view.ViewGroup) indicator).getChildAt(1).isSelected());
        screen("MainMenuLiveFrag", "dashcams F800PRO and T700 with their last drive logs");
    }

    @Test
    public void remoteLiveStreamOpensOverTlsAndReportsEveryTenSeconds() throws Exception {
        openCloudTabSignedIn();
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.getClientSocketFactory());
        try {
            page(1).findViewById(R.id.frag_main_menu_live_button).performClick();
            waitFor("the player started", 15000, () -> shadowOf(activity).peekNextStartedActivity() != null);
            ActivityController<DashcamMediaPlayer> player = follow(activity, DashcamMediaPlayer.class);
            String url = player.get().getIntent().getStringExtra(MainMenuLiveFrag.REMOTE_LIVE_URL);
            assertTrue(url, url.startsWith(cloud.getSecureUrl() + "/files/stream/T700-0002_F"));
            assertEquals(200, status(url));
            ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_1).performClick();
            MediaPlayer vlc = waitForPlayer(player.get());
            screen("DashcamMediaPlayer", "playing " + url);

            // six reports while playing, ten seconds apart, make the stand-in count a minute
            for (int i = 0; i < 6; i++) {
                Object answered = ReflectionHelpers.getField(player.get(), "reportingEntries");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                waitFor("a report answered", 5000, () -> ReflectionHelpers.getField(player.get(), "reportingEntries") != answered);
            }
            waitFor("a minute of live view on the stand-in", 15000, () -> "1".equals(usage("T700-0002", "useLiveView")));
            assertTrue(vlc.isPlaying());

            player.pause().stop().destroy();
            waitFor("the stream stopped on the stand-in", 15000, () -> status(url) == 404);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }
}
