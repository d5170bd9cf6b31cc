/*
 * Drives the dashcam tab of the main screen through Robolectric and checks each visible result
 * against the dashcam object inherited from AppTestBase: files on its disk, its settings blob, its
 * clock and its streaming state. Every test first calls openDashcamTab, which connects the client
 * and only then builds MainActivity. Small helpers find rows, open row menus, press the newest
 * dialog's buttons and read texts out of view trees. These helpers let the tests move through
 * fragments and the player activities the way a user would. Asynchronous replies are awaited with
 * waitFor conditions rather than fixed sleeps, except for the one deliberate pause.
 */
package com.jaltato.thinkwarecloud.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.adapter.PopupListAdapter;
import com.jaltato.thinkwarecloud.adapter.RecListBaseAdapter;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.ListDialog;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.data.ListItem;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.player.vlc.LiveViewVLCPlayer;
import com.jaltato.thinkwarecloud.player.vlc.VlcPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The dashcam tab's jobs (live view, recordings, the settings page, dashcam info), each from
 * BlackboxConnectFrag with the phone on the dashcam's Wi-Fi, against the stand-in dashcam.
 */
@RunWith(RobolectricTestRunner.class)
public class DashcamHubTest extends AppTestBase {

    /**
     * Built in openDashcamTab; the live-view test destroys it early to close the main screen
     * before the dashcam answers.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity under test, taken from controller; page() and all view lookups go through it.
     */
    private MainActivity main;

    /** The phone joins the dashcam's Wi-Fi and the main screen opens on the dashcam tab. */
    private void openDashcamTab() throws Exception {
        // The connection is reset to not-connected and then connected to the dashcam's address.
        // The activity is built only after ClientConnected is reached, so the tab starts with a
        // live client instead of racing the connection.
        joinDashcamWifi();
        connection.setNotConnectState();
        connection.connectClient(context, "192.168.225.10");
        waitForState(Enums.AmbaConnectionState.ClientConnected);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitFor("the dashcam tab", 5000, () -> page() instanceof BlackboxConnectFrag);
        // the tab takes its title bar taps 300 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * The fragment currently in the frag_main container, or null while a transaction leaves it
     * empty; most waits compare against this.
     */
    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    private void press(View view) {
        // Fails loudly when a control is disabled, because performClick on a disabled view still
        // runs its listener and would hide that the user could not tap it.
        assertTrue(view + " enabled", view.isEnabled());
        view.performClick();
    }

    /** What the stand-in's system status now says about live view. */
    private boolean rtspOn() throws InterruptedException {
        // The callback appends to this list, so a non-empty list means the status reply arrived;
        // only then is the cached status fresh enough to read.
        final List<Boolean> done = new ArrayList<>();
        connection.updateSystemStatus(done::add);
        waitFor("the system status", 5000, () -> !done.isEmpty());
        return connection.getCachedSystemStatus().rtspOn;
    }

    private static String playing(Object player) {
        // Reads the private chain player.mediaPlayer.media.uri by reflection. The cast to Object
        // picks String.valueOf(Object) instead of the char[] overload the generic getField could
        // bind to, and a missing uri prints "null".
        Object media = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mediaPlayer"), "media");
        return String.valueOf((Object) ReflectionHelpers.getField(media, "uri"));
    }

    /** Taps the row of the settings-style list (a PrefBaseFrag) that has this title. */
    private void choose(int titleId) {
        // Rows are matched by their displayed title, so the test follows the user's language
        // resources rather than positions. Both position and id are passed as i in
        // performItemClick.
        PrefBaseFrag list = (PrefBaseFrag) page();
        String title = main.getString(titleId);
        // The first row with the title wins; a matching but disabled row fails the assert rather
        // than being clicked silently.
        for (int i = 0; i < list.mListAdapter.getCount(); i++) {
            PrefListItem item = (PrefListItem) list.mListAdapter.getItem(i);
            if (title.equals(item.mTitle)) {
                assertTrue(title + " enabled", item.isEnabled());
                list.mPrefList.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The names of the recordings the list shows, in its order. */
    private static List<String> shown(RecordListFrag list) {
        // Only RECORD_ITEM rows are collected; rows of any other type are skipped, so a count here
        // is the number of recordings, not adapter rows.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.mListAdapter.getCount(); i++) {
            ListItem item = list.mListAdapter.getItem(i);
            if (item.mType == RecListBaseAdapter.ItemType.RECORD_ITEM) {
                names.add(item.mItem.file);
            }
        }
        return names;
    }

    private static int row(RecordListFrag list, String name) {
        for (int i = 0; i < list.mListAdapter.getCount(); i++) {
            ListItem item = list.mListAdapter.getItem(i);
            // Uses the same RECORD_ITEM filter as shown, so the returned index is an adapter
            // position usable for performItemClick and getView.
            if (item.mType == RecListBaseAdapter.ItemType.RECORD_ITEM && name.equals(item.mItem.file)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the row's menu with its menu button and picks the entry with this label. */
    private void menu(RecordListFrag list, String name, int labelId) {
        // A fresh row view is built with no convertView, so its menu button carries this row's
        // listener even if the ListView has not laid the row out.
        View rowView = list.mListAdapter.getView(row(list, name), null, list.mListView);
        press(rowView.findViewById(R.id.rec_item_menu));
        // The newest dialog is taken to be the row's ListDialog; the entry is then found by its
        // label text, not by its position in the menu.
        ListDialog dialog = (ListDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.findViewById(R.id.dialog_list);
        String label = main.getString(labelId);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (label.equals(((PopupListAdapter.PopupListItem) entries.getAdapter().getItem(i)).title)) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " has no menu entry " + label);
    }

    /** Presses the confirming button (2) of the dialog shown last. */
    private static void confirm() {
        // The shown list is walked from newest to oldest, and dismissed dialogs and non-DialogBase
        // dialogs are skipped. An older confirm dialog that is already closed therefore cannot be
        // pressed twice.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof DialogBase && shown.get(i).isShowing()) {
                ((DialogBase) shown.get(i)).getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();
                return;
            }
        }
        throw new AssertionError("no dialog to confirm");
    }

    /**
     * count is compared to the RECORD_ITEM rows only. For example, the continuous list is opened
     * with 2 and the event list with 1.
     */
    private RecordListFrag openList(int titleId, int count) throws InterruptedException {
        choose(titleId);
        waitFor("the list " + main.getString(titleId), 5000,
                () -> page() instanceof RecordListFrag && shown((RecordListFrag) page()).size() == count);
        return (RecordListFrag) page();
    }

    private void back() throws InterruptedException {
        // popBackStack is asynchronous, so the fragment shown before it is kept. The wait ends
        // only when a different, non-null fragment has replaced it.
        final Fragment from = page();
        main.getSupportFragmentManager().popBackStack();
        waitFor("back", 5000, () -> page() != from && page() != null);
    }

    @Test
    public void recordingsAreListedByTypePlayedDownloadedDeletedAndExported() throws Exception {
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_record_list));
        waitFor("the record menu", 5000, () -> page() instanceof MainMenuRecordListFrag);
        // Entering the record menu is expected to leave the dashcam not recording.
        assertEquals("stopped", dashcam.getRecStatus());

        RecordListFrag list = openList(R.string.common_continuous, 2);
        String front = "REC_2024_05_01_10_00_00_F.MP4";
        String rear = "REC_2024_05_01_10_01_00_R.MP4";
        // the adapters share one row list: the rows of a list opened before may show until the reply
        waitFor("the list's own rows", 5000, () -> shown(list).contains(front));
        // The newer rear file is listed before the older front file.
        assertEquals(Arrays.asList(rear, front), shown(list));
        screen("RecordListFrag", "continuous " + shown(list));

        // play: the player streams the file from the dashcam
        list.mListView.performItemClick(null, row(list, front), 0);
        ActivityController<VlcPlayer> player = follow(main, VlcPlayer.class);
        waitFor("playing", 5000, () -> {
            MediaPlayer media = ReflectionHelpers.getField(player.get(), "mediaPlayer");
            return media != null && media.isPlaying();
        });
        // The player streams the file over RTSP from the dashcam's command port, under
        // /tmp/SD0/NORMAL/.
        assertEquals("rtsp://127.0.0.1:" + dashcam.getCommandPort() + "/tmp/SD0/NORMAL/" + front, playing(player.get()));
        // The player activity is torn down before the next step, so it does not hold the stream
        // while the download runs.
        player.pause().stop().destroy();

        // download into the app's video folder
        File held = new File(dashcam.getRoot(), "SD0/NORMAL/" + front);
        File local = new File(AmbaFile.getVideoDir(), front);
        menu(list, front, R.string.common_download);
        confirm();
        // Three conditions must all hold: the local file exists, it has the dashcam file's length,
        // and the completion toast has been shown. A half-written file with the right name is not
        // enough.
        waitFor("the download", 10000, () -> local.isFile() && local.length() == held.length()
                && ShadowToast.showedToast(main.getString(R.string.msg_complete_download)));
        // Byte-for-byte comparison of the dashcam's copy with the downloaded one.
        assertArrayEquals(Files.readAllBytes(held.toPath()), Files.readAllBytes(local.toPath()));

        // file info, as the dashcam reports it
        menu(list, front, R.string.common_video_info);
        waitFor("the info", 5000, () -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && text(ShadowDialog.getLatestDialog()).contains(front));
        // The info dialog must also show the duration the dashcam reports for the file.
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("00:01:00"));
        ShadowDialog.getLatestDialog().dismiss();

        // a downloaded file is exported to the album
        waitFor("the downloaded mark", 5000, () -> list.mListAdapter.getItem(row(list, front)).mItem.downloaded);
        menu(list, front, R.string.video_export);
        confirm();
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), front);
        // The exported copy in the public Movies folder must equal the dashcam's file.
        assertArrayEquals(Files.readAllBytes(held.toPath()), Files.readAllBytes(exported.toPath()));

        // delete on the dashcam
        menu(list, rear, R.string.common_delete);
        confirm();
        // Deleting the rear file leaves only the front file in the list and removes it from the
        // dashcam's NORMAL folder.
        waitFor("the deletion", 5000, () -> shown(list).equals(Arrays.asList(front)));
        assertFalse(new File(dashcam.getRoot(), "SD0/NORMAL/" + rear).exists());

        back();
        RecordListFrag events = openList(R.string.common_cont_event, 1);
        assertEquals(Arrays.asList("EVT_2024_05_01_10_02_00_F.MP4"), shown(events));
        back();
        // The downloads list shows the file downloaded above, so this step depends on the download
        // step having run first.
        RecordListFrag downloads = openList(R.string.common_downloads, 1);
        assertTrue(downloads instanceof DownloadsFrag);
        assertEquals(Arrays.asList(front), shown(downloads));
    }

    @Test
    public void thePlayerTakesPreviousBeforeItsFirstStartAndIsReleasedWhenLeftBeforePlaying() throws Exception {
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_record_list));
        waitFor("the record menu", 5000, () -> page() instanceof MainMenuRecordListFrag);
        RecordListFrag list = openList(R.string.common_continuous, 2);
        String front = "REC_2024_05_01_10_00_00_F.MP4";
        String rear = "REC_2024_05_01_10_01_00_R.MP4";
        // the adapters share one row list: the rows of a list opened before may show until the reply
        waitFor("the list's own rows", 5000, () -> shown(list).contains(front));

        // previous, tapped before the player is first built a second after opening
        list.mListView.performItemClick(null, row(list, front), 0);
        ActivityController<VlcPlayer> player = follow(main, VlcPlayer.class);
        // Previous is pressed right after the player activity starts, before its media player
        // exists. Playing the rear file proves the press was held until the first start.
        press(player.get().findViewById(R.id.btn_player_before));
        waitFor("playing the previous file", 5000, () -> {
            MediaPlayer media = ReflectionHelpers.getField(player.get(), "mediaPlayer");
            return media != null && media.isPlaying() && playing(player.get()).endsWith("/NORMAL/" + rear);
        });
        press(player.get().findViewById(R.id.btn_back));
        player.pause().stop().destroy();

        // left after the player is built and before its first Playing event
        list.mListView.performItemClick(null, row(list, front), 0);
        ActivityController<VlcPlayer> left = follow(main, VlcPlayer.class);
        // Main-looper tasks are run one at a time, at most 100, until mediaPlayer is set. This
        // stops just after the player is built, before its first Playing event can arrive.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(left.get(), "mediaPlayer") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        MediaPlayer built = ReflectionHelpers.getField(left.get(), "mediaPlayer");
        press(left.get().findViewById(R.id.btn_back));
        left.pause().stop().destroy();
        // The media player object captured before leaving must have its released field set true
        // after the activity is destroyed.
        assertTrue("the player released", (Boolean) ReflectionHelpers.getField(built, "released"));
    }

    @Test
    public void aRecordingPlayedWithoutTheDashcamsDeviceStatusClosesThePlayer() throws Exception {
        // Before the tab opens, the dashcam is made to fail the request named "device", so the
        // device status the player needs is never delivered.
        dashcam.fail("device");
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_record_list));
        waitFor("the record menu", 5000, () -> page() instanceof MainMenuRecordListFrag);
        RecordListFrag list = openList(R.string.common_continuous, 2);
        waitFor("the list's own rows", 5000, () -> shown(list).contains("REC_2024_05_01_10_00_00_F.MP4"));
        list.mListView.performItemClick(null, row(list, "REC_2024_05_01_10_00_00_F.MP4"), 0);
        ActivityController<VlcPlayer> player = follow(main, VlcPlayer.class);
        waitFor("the player closed", 5000, () -> player.get().isFinishing());
        // When the player closes, the user sees the empty-list toast.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.common_rec_list_empty)));
    }

    /** Runs a bridge call on its own thread, as the page's script calls the app. */
    private static void fromPage(Runnable call) throws InterruptedException {
        // An exception thrown on the script thread would not fail the test on its own, so the
        // first one caught is kept and rethrown here as an AssertionError with it as cause.
        final List<Throwable> failed = new ArrayList<>();
        Thread script = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failed.add(t);
            }
        });
        script.start();
        // join makes the call finish before the test goes on; any UI work the call posts still has
        // to be awaited afterwards.
        script.join();
        if (!failed.isEmpty()) {
            throw new AssertionError("the bridge call failed", failed.get(0));
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits, with negative bytes taken as unsigned.
            // For example, {0x0A, -1} gives "0AFF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private void pause(long millis) throws InterruptedException {
        // The deadline is fixed once, and waitFor gets one extra second so its own timeout cannot
        // fire before the deadline. For example, pause(1500) waits 1500 ms under a 2500 ms budget.
        final long end = System.currentTimeMillis() + millis;
        waitFor("a pause", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    @Test
    public void theSettingsPageShowsSavesResetsFormatsAndSyncsTheTime() throws Exception {
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_config));
        waitFor("the settings page", 5000, () -> page() instanceof WebSettingFragment);
        WebView web = page().getView().findViewById(R.id.webView);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // The asset is read from the source tree, so the check covers the page the app ships. It
        // must call each bridge method through the Dashcam object.
        String html = new String(Files.readAllBytes(new File("src/main/assets/index.html").toPath()), "UTF-8");
        for (String call : new String[]{"doc_load_complete()", "language_set_complete()", "get_cfg(hex)",
                "format()", "setCurrentTime()"}) {
            assertTrue("the page calls " + call, html.contains("Dashcam." + call));
        }
        // what the app runs in the page, in order
        final List<String> scripts = new ArrayList<>();
        // The app's own client is first given a completed load of the page. Only then is it
        // replaced by a recorder, which appends every URL that reaches onPageFinished in order,
        // including the javascript: calls the app makes.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                scripts.add(url);
            }
        });
        final WebSettingFragment.AndroidBridge bridge =
                (WebSettingFragment.AndroidBridge) shadowOf(web).getJavascriptInterface("Dashcam");

        // the page loaded: it gets the dashcam's settings and languages, then draws them
        fromPage(bridge::doc_load_complete);
        waitFor("the settings in the page", 5000, () -> scripts.contains("javascript:setLanguage('en')"));
        byte[] held = dashcam.getSettings();
        // The settings are handed to the page as one uppercase hex string of the dashcam's blob.
        assertTrue(scripts.contains("javascript:set_cfg('" + hex(held) + "')"));
        fromPage(bridge::language_set_complete);
        waitFor("the page drawn", 5000, () -> scripts.contains("javascript:generateSetting(0)"));

        // the voice volume changed and saved: the page hands the whole blob back
        final byte[] changed = held.clone();
        // ByteBuffer writes big-endian, so bytes 56 to 59 of the copy become 00 00 00 05; the rest
        // of the blob stays as the dashcam holds it.
        ByteBuffer.wrap(changed).putInt(56, 5);
        // The page's hex is sent in lowercase, so the app must accept either case when turning it
        // back into bytes.
        fromPage(() -> bridge.get_cfg(hex(changed).toLowerCase()));
        waitFor("the saved setting", 5000, () -> Arrays.equals(changed, dashcam.getSettings())
                && ShadowToast.showedToast(main.getString(R.string.msg_config_applied)));
        // A successful save redraws the page with generateSetting(1), after the first drawing used
        // 0.
        assertTrue(scripts.contains("javascript:generateSetting(1)"));

        // reset to default from the title bar
        scripts.clear();
        press(main.getTitlebar().getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT));
        confirm();
        waitFor("the reset", 5000, () -> ShadowToast.showedToast(main.getString(R.string.msg_reset_completed)));
        // After the reset, the dashcam holds the original blob again and the page is sent that
        // same blob.
        assertArrayEquals(held, dashcam.getSettings());
        assertTrue(scripts.contains("javascript:set_cfg('" + hex(held) + "')"));

        fromPage(bridge::format);
        waitFor("the format", 5000, () -> ShadowToast.showedToast(main.getString(R.string.msg_format_completed)));
        // The format empties the dashcam's NORMAL folder.
        assertEquals(0, new File(dashcam.getRoot(), "SD0/NORMAL").list().length);

        fromPage(bridge::setCurrentTime);
        waitFor("the camera clock", 5000, () -> dashcam.getClock() != null);
        // The dashcam clock string is parsed as GMT and must be within a minute of the test's own
        // clock.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(dashcam.getClock(), Math.abs(gmt.parse(dashcam.getClock()).getTime() - System.currentTimeMillis()) < 60000);

        // leaving (back closes the page's sub-page first after a reset) keeps the reset values
        press(main.getTitlebar().getButton(TitleBarFrag.ButtonIndex.LEFT));
        // After the reset, the first back press only tells the page to close its sub-page and does
        // not leave the fragment.
        assertEquals("javascript:close()", shadowOf(web).getLastLoadedUrl());
        press(main.getTitlebar().getButton(TitleBarFrag.ButtonIndex.LEFT));
        waitFor("the dashcam tab", 5000, () -> page() instanceof BlackboxConnectFrag);
        // The short pause lets any delayed save run; the dashcam must still hold the reset values
        // afterwards.
        pause(1500);
        assertArrayEquals(held, dashcam.getSettings());
    }

    /** The settings page opened from the dashcam tab, and the bridge its page calls. */
    private WebSettingFragment.AndroidBridge openSettingsPage() throws Exception {
        press(main.findViewById(R.id.blackbox_config));
        // isResumed is also awaited, so the bridge is taken from a fragment that has finished
        // starting.
        waitFor("the settings page", 5000, () -> page() instanceof WebSettingFragment && page().isResumed());
        WebView web = page().getView().findViewById(R.id.webView);
        return (WebSettingFragment.AndroidBridge) shadowOf(web).getJavascriptInterface("Dashcam");
    }

    @Test
    public void theSettingsPageTellsAFormatAndAResetTheDashcamRefuses() throws Exception {
        openDashcamTab();
        WebSettingFragment.AndroidBridge bridge = openSettingsPage();
        // The dashcam is made to refuse the request named "4" before the format is asked for.
        dashcam.fail("4");
        fromPage(bridge::format);
        waitFor("the format refused", 5000, () -> ShadowToast.showedToast(main.getString(R.string.msg_format_failed)));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.msg_format_completed)));
        // The refused format leaves both recordings in the NORMAL folder, and only the failure
        // toast is shown.
        assertEquals(2, new File(dashcam.getRoot(), "SD0/NORMAL").list().length);

        // A separate refusal is set for the reset request; the confirm dialog is still shown and
        // accepted.
        dashcam.fail("default_setting");
        press(main.getTitlebar().getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT));
        confirm();
        waitFor("the reset refused", 5000, () -> ShadowToast.showedToast(main.getString(R.string.msg_reset_failed)));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.msg_reset_completed)));
    }

    @Test
    public void aNewResolutionTheDashcamRestartsForIsConfirmedAndHeldByIt() throws Exception {
        openDashcamTab();
        WebSettingFragment.AndroidBridge bridge = openSettingsPage();
        final byte[] changed = dashcam.getSettings();
        ByteBuffer.wrap(changed).putInt(56, 5);
        // The resolution change goes through system_reset_resolution with uppercase hex, unlike
        // the lowercase save above.
        fromPage(() -> bridge.system_reset_resolution(hex(changed)));
        waitFor("the restart notice", 5000, () -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.str_rebooting_the_dashcam_to_apply_change)));
        ((DialogBase) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_1).performClick();
        waitFor("the setting held by the dashcam", 5000, () -> Arrays.equals(changed, dashcam.getSettings()));
    }

    @Test
    public void theInfoScreenShowsTheDashcamAndPollsItsSignal() throws Exception {
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_info));
        waitFor("the info screen", 5000, () -> page() instanceof BlackboxInfoFrag);
        final View info = page().getView();
        waitFor("the dashcam's values", 5000, () -> "F800PRO".equals(shown(info, R.id.pref_model_name))
                && main.getString(R.string.gps_connected).equals(shown(info, R.id.pref_gps_info))
                && "-90".equals(shown(info, R.id.pref_rsrp_info)));
        assertEquals("v1.00.02", shown(info, R.id.pref_firmware_ver));
        assertEquals("1", shown(info, R.id.pref_local_id));
        // Byte counts are divided by 1048576 and shown with one decimal. For example, 30000000
        // gives 28.6 and 31000000 gives 29.6, printed "28.6GB/29.6GB" in a locale that uses a dot.
        assertEquals(String.format(Locale.getDefault(), "%.1fGB/%.1fGB", 30000000 / 1048576.0, 31000000 / 1048576.0),
                shown(info, R.id.pref_memory_size));
        screen("BlackboxInfoFrag", "model " + shown(info, R.id.pref_model_name));

        // the signal row follows the dashcam
        dashcam.setRsrp("-101");
        // The screen is not reopened: the new value can only arrive through the screen's own
        // polling, within three seconds.
        waitFor("the new signal", 3000, () -> "-101".equals(shown(info, R.id.pref_rsrp_info)));

        press(info.findViewById(R.id.relative_gps_info));
        waitFor("the GPS screen", 5000, () -> page() instanceof GpsInfoFrag
                && text(page().getView()).contains(main.getString(R.string.gps_connected)));
        back();

        // the modem screen is hidden behind five taps on the signal row
        final View again = page().getView();
        for (int i = 0; i < 5; i++) {
            // The page is checked before each tap, so a tap that navigated early would fail here
            // rather than be counted.
            assertTrue(page() instanceof BlackboxInfoFrag);
            press(again.findViewById(R.id.relative_modem_info));
        }
        waitFor("the modem screen", 5000, () -> page() instanceof ModemInfoFrag
                && text(page().getView()).contains("RSRP: -101"));
        assertTrue(text(page().getView()).contains("Model: LTE modem"));
    }

    @Test
    public void theInfoScreenShowsTheRestWhenTheDashcamRefusesItsDeviceAndSpaceStatus() throws Exception {
        // Both the device and space requests are refused. The remaining values must still fill in,
        // and polling must carry on.
        dashcam.fail("device");
        dashcam.fail("space");
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_info));
        waitFor("the info screen", 5000, () -> page() instanceof BlackboxInfoFrag);
        final View info = page().getView();
        waitFor("the dashcam's values", 5000, () -> "F800PRO".equals(shown(info, R.id.pref_model_name))
                && main.getString(R.string.gps_connected).equals(shown(info, R.id.pref_gps_info)));
        // a signal asked for after the device status: the refusal has been handled too
        dashcam.setRsrp("-101");
        waitFor("the new signal", 3000, () -> "-101".equals(shown(info, R.id.pref_rsrp_info)));
        // With no space status, the memory text stays empty and the micom row is hidden.
        assertEquals("", shown(info, R.id.pref_memory_size));
        assertEquals(View.GONE, info.findViewById(R.id.relative_micom).getVisibility());
    }

    private static String shown(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Every text the dialog shows, one after another. */
    private static String text(android.app.Dialog dialog) {
        // Reads the dialog's whole decor view, so the title, message and button labels are all
        // included.
        return text(dialog.getWindow().getDecorView());
    }

    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        collect(view, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Depth-first walk: each TextView's text is appended with a newline, and its children are
        // not visited. Buttons are TextViews, so their labels appear; other leaf views add
        // nothing.
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    @Test
    public void liveViewAskedForIsNotOpenedOnceTheMainScreenHasClosed() throws Exception {
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_live_button));
        // the main screen closes before the dashcam answers
        controller.pause().stop().destroy();
        // live view is on; the status asked for next is answered after the live view request's
        assertTrue(rtspOn());
        // No activity is started from the destroyed screen, even though the dashcam did turn live
        // view on.
        assertTrue(rtspOn());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void liveViewPlaysTheDashcamsStreamSwitchesCameraAndEndsOnLeaving() throws Exception {
        openDashcamTab();
        press(main.findViewById(R.id.blackbox_live_button));
        waitFor("the live player", 5000,
                () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<LiveViewVLCPlayer> live = follow(main, LiveViewVLCPlayer.class);
        // The media player is read once the live activity exists; the same object must keep
        // playing across the camera switch.
        final MediaPlayer player = ReflectionHelpers.getField(live.get(), "mediaPlayer");
        waitFor("playing", 5000, player::isPlaying);
        // Live view plays the /live RTSP path on the dashcam's command port, and the dashcam's
        // status must report it as on.
        assertEquals("rtsp://127.0.0.1:" + dashcam.getCommandPort() + "/live", playing(live.get()));
        assertTrue(rtspOn());
        screen("LiveViewVLCPlayer", "playing " + playing(live.get()));

        View switchCamera = live.get().findViewById(R.id.btn_switch_front_rear);
        assertFalse(switchCamera.isSelected());
        press(switchCamera);
        waitFor("the rear camera", 5000, () -> switchCamera.isSelected() && player.isPlaying());
        // After the switch, the cached device status reports the rear camera.
        assertFalse(connection.getCachedDeviceStatus().front);

        // the switch hid the controls: the first tap on back brings them back, the second leaves
        press(live.get().findViewById(R.id.btn_liveview_back));
        assertFalse(live.get().isFinishing());
        press(live.get().findViewById(R.id.btn_liveview_back));
        assertTrue(live.get().isFinishing());
        // Destroying the live activity must turn live view off on the dashcam.
        live.pause().stop().destroy();
        waitFor("live view off", 5000, () -> {
            try {
                // The lambda cannot throw the checked InterruptedException from rtspOn, so it is
                // wrapped in an AssertionError, which fails the test.
                return !rtspOn();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }
}
