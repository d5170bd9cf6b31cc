/*
 * Drives the settings tab's cloud and firmware jobs in a Robolectric MainActivity, against a local
 * HTTP cloud server that also answers firmware look-ups and safe-drive downloads, and against the
 * dashcam over loopback. Before each test, the FirmwareManager singleton is cleared and the
 * firmware and safe-drive addresses are pointed at the cloud server through system properties,
 * which are cleared afterwards. Tests move through pages by row title with choose, find dialogs by
 * visible text with dialogSaying, and check results in shared preferences, the app database, files
 * on disk and the dashcam's folder. Some tests call FirmwareManager directly without opening any
 * screen.
 */
package com.jaltato.thinkwarecloud.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.activity.TermsActivity;
import com.jaltato.thinkwarecloud.amba.core.AmbaFile;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;
import com.jaltato.thinkwarecloud.network.entry.FirmwareEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpServer;

import stub.cloud.CloudServer;

/**
 * The settings tab's jobs, each from MainMenuSettingFrag or where the app starts it:
 * push settings, firmware and safe-drive data download, the firmware upgrade, app info and terms,
 * against the cloud stand-in (also the firmware server) and the dashcam stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest extends AppTestBase {

    /**
     * Kept alongside activity because signInOnTheLoginPage takes the controller.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void pointFirmwareServerAtTheStandIn() {
        // With the field null, the next getInstance builds a new manager in this test instead of
        // reusing one left from an earlier test.
        ReflectionHelpers.setStaticField(FirmwareManager.class, "instance", null);
        System.setProperty("firmware.version.url", cloud.getUrl() + "/link/DashCam/GetFirmVer.asp");
        // The %d is filled in by the app; the downloads checked below come from path 1.
        System.setProperty("safe.drive.url", cloud.getUrl() + "/dashcam/driveinfo/%d/smartguidepoint.dx2");
        // Gives the firmware folder 100000 blocks, all free and available, so space checks on that
        // path have room to report.
        ShadowStatFs.registerStats(AmbaFile.getFirmwareDir(), 100000, 100000, 100000);
    }

    @After
    public void clearFirmwareServer() {
        // Cleared so a later test does not inherit addresses pointing at this test's servers or
        // closed ports.
        System.clearProperty("firmware.version.url");
        System.clearProperty("safe.drive.url");
    }

    /** The phone's hotspot on, the dashcam connected through it, the main screen opened. */
    /** The dashcam found through the phone's hotspot and connected. */
    private void connectThroughHotspot() throws Exception {
        turnHotspotOn();
        // Resets the connection first, so the wait below sees the Connected state reached by this
        // connect.
        connection.setNotConnectState();
        connection.connect(context, "127.0.0.1");
        waitForState(Enums.AmbaConnectionState.Connected);
    }

    /**
     * Used when a test needs the firmware check;
     * theFirmwarePageOpensBeforeTheConnectedDashcamsModelIsStored leaves the warning open on
     * purpose.
     */
    private void openMainConnected() throws Exception {
        connectThroughHotspot();
        openMain();
        // the warning shown on each start; its confirm starts the firmware check
        press(dialogSaying(activity.getString(R.string.msg_adas_rec_subtext)), DialogBase.ButtonIndex.BUTTON_1);
    }

    private void openMain() throws Exception {
        // setup runs create, start and resume, so the activity's views exist when the next lines
        // use them.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
    }

    private void openSettingsTab() throws Exception {
        View tab = activity.findViewById(R.id.main_layout_menu_button_setting);
        waitFor("the settings tab enabled", 15000, tab::isEnabled);
        tab.performClick();
        waitFor("the settings tab", 5000, () -> current() instanceof MainMenuSettingFrag && current().isResumed());
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    /** Taps the row of the list page now shown that has this title, and waits for the next page. */
    private void choose(int titleId, Class<?> next) throws Exception {
        // The page now shown must be a PrefBaseFrag, or the cast fails.
        PrefBaseFrag list = (PrefBaseFrag) current();
        String title = activity.getString(titleId);
        int found = -1;
        // The loop does not stop at the first match, so if titles repeated, the last matching row
        // would be tapped.
        for (int i = 0; i < list.mListAdapter.getCount(); i++) {
            if (title.equals(((PrefListItem) list.mListAdapter.getItem(i)).mTitle)) {
                found = i;
            }
        }
        assertTrue("a row " + title, found >= 0);
        // ListView positions count header views, so the row index is shifted: with one header, row
        // 2 is clicked at position 3, with id 2.
        list.mPrefList.performItemClick(null, found + list.mPrefList.getHeaderViewsCount(), found);
        // Pass null when the tap opens a dialog, toggles a row, or leads somewhere other than a
        // fragment.
        if (next != null) {
            waitFor(next.getSimpleName(), 5000, () -> next.isInstance(current()) && current().isResumed());
        }
    }

    private PrefListItem row(int id) {
        // Looks rows up by id rather than by position; the push page's ids 3, 4 and 5 are used
        // below.
        return ((PrefBaseFrag) current()).mListAdapter.getItemById(id);
    }

    /** The dialog now showing that has a text containing this one. */
    private Dialog dialogSaying(String text) throws InterruptedException {
        // An array lets the lambda hand the dialog it found back out.
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog saying " + text, 15000, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // All shown dialogs are searched, not only the latest, so a message is still found
                // when another dialog opened after it.
                if (dialog.isShowing() && says(dialog.getWindow().getDecorView(), text)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static boolean says(View view, String text) {
        // Only visible TextViews count, and contains lets the wanted text be part of a longer
        // message.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (says(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void press(Dialog dialog, DialogBase.ButtonIndex button) {
        ((DialogBase) dialog).getButton(button).performClick();
    }

    private void waitForToast(int textId) throws InterruptedException {
        String text = activity.getString(textId);
        // Only the latest toast is compared, so an earlier toast with the same text would also end
        // the wait; see the reset before the manual download.
        waitFor("the toast " + text, 15000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static byte[] get(String url) throws Exception {
        // No status check: for an error status, getInputStream throws and fails the test.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private String pref(String key) {
        // Returns an empty string when the key is unset.
        return context.getSharedPreferences("PREFS_DEVICE", Context.MODE_PRIVATE).getString(key, "");
    }

    /** The dashcam's model and local id as the firmware server's look-up names them. */
    private String firmwareUrl(String type) throws Exception {
        // Asks the server the way the app does: the model with local id 1 appended, and a FileType
        // of zip or pdf; the reply is decoded as EUC-KR.
        JSONObject reply = new JSONObject(new String(get(cloud.getUrl() + "/link/DashCam/GetFirmVer.asp?ModelNm="
                + dashcam.model + "_1&FileType=" + type), "EUC-KR"));
        // FirmUrl is the address a download is fetched from, so callers compare saved files with
        // the bytes served there.
        return reply.getString("FirmUrl");
    }

    @Test
    public void pushSettingsChangedOnTheScreenAreHeldByTheCloudAndShownAgain() throws Exception {
        // No dashcam is connected here; push settings only need the signed-in account.
        openMain();
        openSettingsTab();
        // Kept by identity, because after sign-in the app opens a new settings tab, and the wait
        // below needs a different instance.
        Fragment signedOut = current();
        // While signed out this row leads to the login page, so no next page is awaited.
        choose(R.string.menu_push_alram_setting, null);
        signInOnTheLoginPage(main);
        // the app opens the settings tab anew once signed in
        waitFor("the settings tab", 5000, () -> current() != signedOut && current() instanceof MainMenuSettingFrag && current().isResumed());
        choose(R.string.menu_push_alram_setting, PushAlarmFrag.class);
        // push.get shows the account's settings: geofence alerts on
        int geofence = 3;
        waitFor("the geofence alert shown on", 15000, () -> row(geofence).isChecked());

        // Tapping the row sends the change, and the row shows off once the cloud has answered.
        choose(R.string.common_geofence_noti, null);
        waitFor("the geofence alert shown off", 15000, () -> !row(geofence).isChecked());
        // Reads what the cloud holds directly, using the app's session id in the session-id
        // header.
        HttpURLConnection get = (HttpURLConnection) new URL(cloud.getUrl() + "/sgw/push.get").openConnection();
        get.setRequestProperty("session-id", RuntimeEnv.getInstance(activity).getSessionId());
        JSONObject held = new JSONObject(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The first entry of the reply body is the account's settings; N is the stored off value.
        assertEquals("N", held.getJSONArray("body").getJSONObject(0).getString("geofenceNotiYn"));

        // driving shock alerts tapped twice before the first answer: both ask for off; the parking
        // big shock tapped after them is answered last
        int drivingShock = 4;
        int parkingBigShock = 5;
        choose(R.string.common_driving_shock_noti, null);
        choose(R.string.common_driving_shock_noti, null);
        choose(R.string.common_parking_big_shock_noti, null);
        // The parking big shock tap is answered last, so once it shows on, the two driving shock
        // answers have already been applied.
        waitFor("the parking big shock alert shown on", 15000, () -> row(parkingBigShock).isChecked());
        assertFalse("shown off as the cloud holds it", row(drivingShock).isChecked());
        // The stored preference follows the cloud's answer too, not only the shown row.
        assertFalse(RuntimeEnv.getInstance(activity).getBooleanPref("notification_driving_shock"));

        // shown again from the cloud when the screen opens anew
        RuntimeEnv.getInstance(activity).savePref("notification_geofence", true);
        activity.onBackPressed();
        waitFor("the settings tab", 5000, () -> current() instanceof MainMenuSettingFrag && current().isResumed());
        choose(R.string.menu_push_alram_setting, PushAlarmFrag.class);
        waitFor("the geofence alert shown off again", 15000, () -> !row(geofence).isChecked());
    }

    @Test
    public void firmwareOfTheConnectedModelDownloadsIsListedAndTheUpgradeIsOffered() throws Exception {
        // Connected, with the start warning confirmed, so the firmware check has stored the
        // dashcam's model.
        openMainConnected();
        openSettingsTab();
        choose(R.string.menu_customer_support, CustomerSupportFrag.class);
        choose(R.string.firmware_download, FirmwareDownloadFrag.class);
        View page = current().getView();
        Spinner models = page.findViewById(R.id.spinner_product_name);
        // The spinner names the connected dashcam's model with its local id.
        assertEquals("F800PRO (Local ID : 1)", models.getSelectedItem());
        TextView label = page.findViewById(R.id.firmware_update_info_label);
        // The label shows the version the server offers, waited for because the look-up runs after
        // the page opens.
        waitFor("the server's version", 15000, () -> label.getText().toString().contains("1.02.03"));
        page.findViewById(R.id.btn_download_firmware).performClick();
        // BUTTON_2 is the confirm button of the download notice.
        press(dialogSaying(activity.getString(R.string.note_firmware_download)), DialogBase.ButtonIndex.BUTTON_2);
        waitForToast(R.string.msg_complete_download);

        // The download's path is kept in this preference; its parent must be the model's own
        // folder under the firmware folder.
        File file = new File(pref("PREFS_KEY_DOWNLOAD_FILENAME"));
        assertEquals(new File(AmbaFile.getFirmwareDir() + "F800PRO"), file.getParentFile());
        // The saved file matches the bytes served at the address the server gives for this model's
        // zip.
        assertArrayEquals(get(firmwareUrl("zip")), Files.readAllBytes(file.toPath()));
        // After the download, the database rows returned by request 501 hold exactly one entry,
        // with the model, the server's version and local id 1.
        ArrayList<HashMap<String, String>> rows = DatabaseManager.getSingleton(context).requestDataBase(501, null);
        assertEquals(1, rows.size());
        assertEquals("F800PRO", rows.get(0).get("name"));
        assertEquals("1.02.03", rows.get(0).get("version"));
        assertEquals("1", rows.get(0).get("local_id"));
        // the dashcam runs 1.00.02 with the same local id: the upgrade is offered
        dialogSaying(activity.getString(R.string.msg_firmware_new_ver_upgrade));

        // the manual of the same model, from the same menu
        activity.onBackPressed();
        waitFor("customer support", 5000, () -> current() instanceof CustomerSupportFrag && current().isResumed());
        choose(R.string.menu_manual_download, ManualDownloadFrag.class);
        // Reset so the complete toast from the firmware download cannot end the next wait.
        ShadowToast.reset();
        current().getView().findViewById(R.id.frag_manual_download_button).performClick();
        waitForToast(R.string.msg_complete_download);
        // The manual is saved under the manual folder with the model's name and .pdf, and matches
        // the pdf the server points to.
        assertArrayEquals(get(firmwareUrl("pdf")), Files.readAllBytes(new File(new AmbaFile().getManualDir() + "F800PRO.pdf").toPath()));
    }

    @Test
    public void safeDriveDataDownloadsWithItsVersionAndIsSentToTheDashcam() throws Exception {
        openMainConnected();
        openSettingsTab();
        choose(R.string.menu_customer_support, CustomerSupportFrag.class);
        // This row opens a confirm dialog rather than a page.
        choose(R.string.common_safedrive_data_download, null);
        press(dialogSaying(activity.getString(R.string.note_firmware_download)), DialogBase.ButtonIndex.BUTTON_2);
        dialogSaying(activity.getString(R.string.msg_safedrive_upgrade_complete));

        // Path 1 is where the app's %d address points in this run.
        byte[] served = get(cloud.getUrl() + "/dashcam/driveinfo/1/smartguidepoint.dx2");
        File file = new File(pref("PREF_SAFE_DRIVE_FILENAME"));
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // The server's safe-drive version is stored alongside the file.
        assertEquals("1.2.4", RuntimeEnv.getInstance(context).getServerSafeVersion());
        // The same bytes are copied to SD0/SETTING on the dashcam before its upgrade starts.
        assertArrayEquals(served, Files.readAllBytes(new File(dashcam.getRoot(), "SD0/SETTING/smartguidepoint.dx2").toPath()));
        assertTrue(dashcam.isUpgradeStarted());
    }

    @Test
    public void anEmptySafeDriveDataFileIsToldAfterCustomerSupportIsLeft() throws Exception {
        // Port 0 takes any free port; the server answers every request with status 200 and,
        // through the length -1, an empty body.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            // Overrides the address set before the test, so the size the app reads is 0.
            System.setProperty("safe.drive.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/%d/smartguidepoint.dx2");
            openMainConnected();
            openSettingsTab();
            choose(R.string.menu_customer_support, CustomerSupportFrag.class);
            choose(R.string.common_safedrive_data_download, null);
            // the size of 0 is read; the user goes back before the screen shows it
            long end = System.currentTimeMillis() + 15000;
            // Polls the main thread's queue instead of running it, so the task that will show the
            // size is still waiting when the page is left.
            while (!queued(CustomerSupportFrag.class)) {
                assertTrue("timed out waiting for the size", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            // popBackStackImmediate leaves the page synchronously, before that waiting task runs.
            activity.getSupportFragmentManager().popBackStackImmediate();
            waitForToast(R.string.firmeare_download_failed_general);
        } finally {
            // Stopped in finally so the server goes away even when an assertion fails.
            empty.stop(0);
        }
    }

    /** Whether the main thread has a task of this class waiting. */
    private static boolean queued(Class<?> owner) {
        // Walks the queue's private mMessages list by reflection; the queue is locked while
        // walking because MessageQueue changes that list while holding its own lock.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // Matches anonymous or nested classes named with the owner's name and a dollar
                // sign, not the owner class itself.
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A firmware downloaded before: the file in the app's folder, its row and its preference. */
    private byte[] firmwareDownloadedBefore() throws Exception {
        byte[] zip = get(firmwareUrl("zip"));
        // The file is named with the version the server offers, in the model's folder, as a real
        // download would leave it.
        File file = new File(AmbaFile.getFirmwareDir() + "F800PRO/f800pro_1.02.03.zip");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), zip);
        // commit writes synchronously, so the preference is in place before the app starts.
        context.getSharedPreferences("PREFS_DEVICE", Context.MODE_PRIVATE).edit()
                .putString("PREFS_KEY_DOWNLOAD_FILENAME", file.getPath()).commit();
        EntryBase row = new FirmwareEntry();
        row.setValue("name", "F800PRO");
        row.setValue("version", "1.02.03");
        row.setValue("local_id", "1");
        // The row is written through request 302 with the same name, version and local id a
        // download would store.
        DatabaseManager.getSingleton(context).requestDataBase(302, row);
        return zip;
    }

    private static int closedPort() throws Exception {
        // Binds a free port and closes it again, so connections to it are refused unless something
        // else takes the port in between.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Whether the app's busy spinner shows. */
    private static boolean spinning() {
        // The busy dialog is the shown dialog that has a progress_message view.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.progress_message) != null);
    }

    @Test
    public void theMainScreenOffersTheDownloadedNewerFirmwareAndTheUpgradeSendsItToTheDashcam() throws Exception {
        byte[] zip = firmwareDownloadedBefore();
        openMainConnected();
        // With the newer file already on the phone, the firmware check after the start warning
        // offers the upgrade; BUTTON_2 accepts it.
        press(dialogSaying(activity.getString(R.string.msg_firmware_new_ver_upgrade)), DialogBase.ButtonIndex.BUTTON_2);
        press(dialogSaying(activity.getString(R.string.msg_firmware_upgrade_complete)), DialogBase.ButtonIndex.BUTTON_1);
        waitFor("the upgrade started", 15000, dashcam::isUpgradeStarted);

        // ZipInputStream's readAllBytes reads only the current entry, so this compares the zip's
        // first entry with the file of the same name on the dashcam.
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
        String name = entries.getNextEntry().getName();
        assertArrayEquals(entries.readAllBytes(), Files.readAllBytes(new File(dashcam.getRoot(), "SD0/SETTING/" + name).toPath()));
    }

    @Test
    public void backOnTheUpgradeCompleteMessageStartsTheUpgradeOnce() throws Exception {
        firmwareDownloadedBefore();
        openMainConnected();
        press(dialogSaying(activity.getString(R.string.msg_firmware_new_ver_upgrade)), DialogBase.ButtonIndex.BUTTON_2);
        Dialog complete = dialogSaying(activity.getString(R.string.msg_firmware_upgrade_complete));
        // The message is left with the back key, pressed down and then up, instead of with its
        // button.
        complete.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        complete.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // commands go to the dashcam one at a time: once a later one is answered, all sent before it are
        boolean[] answered = {false};
        // Sent after the upgrade command, so when it is answered, the upgrade command has been
        // handled and the start count is final.
        connection.updateSystemStatus(result -> answered[0] = true);
        waitFor("a later command answered", 15000, () -> answered[0]);
        assertEquals(1, dashcam.getUpgradeStarts());
    }

    @Test
    public void aSafeDriveUploadThatFailsClosesTheSpinner() throws Exception {
        openMainConnected();
        // Points the safe-drive file at a path where no file is written, so sending it to the
        // dashcam fails.
        context.getSharedPreferences("PREFS_DEVICE", Context.MODE_PRIVATE).edit()
                .putString("PREF_SAFE_DRIVE_FILENAME", new File(AmbaFile.getFirmwareDir(), "safedrive/missing.dx2").getPath()).commit();
        FirmwareManager.getInstance().askUpgrade(activity, true);
        // The spinner is already shown when askUpgrade returns, before any upload attempt
        // finishes.
        assertTrue(spinning());
        waitFor("the spinner closed", 15000, () -> !spinning());
        assertFalse(dashcam.isUpgradeStarted());
    }

    @Test
    public void theSafeDriveVersionAndSizeRequestsAnswerOnceAlsoWhenTheServerIsUnreachable() throws Exception {
        // A thread-safe list, since the answers may arrive on another thread.
        List<Boolean> versions = new CopyOnWriteArrayList<>();
        FirmwareManager.getInstance().requestSafeVersion(versions::add);
        waitFor("the version's answer", 15000, () -> versions.contains(true));
        // Exactly one answer, true, with the server's version stored.
        assertEquals(Collections.singletonList(true), versions);
        assertEquals("1.2.4", RuntimeEnv.getInstance(context).getServerSafeVersion());

        // A refused connection makes the size request fail.
        System.setProperty("safe.drive.url", "http://127.0.0.1:" + closedPort() + "/dashcam/driveinfo/%d/smartguidepoint.dx2");
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        FirmwareManager.getInstance().requestFileSize(sizes::add, true, Enums.AmbaModel.Safe);
        waitFor("the size's answer", 15000, () -> !sizes.isEmpty());
        // The failed request still answers, exactly once, with a size of 0.
        assertEquals(Collections.singletonList(0), sizes);
    }

    @Test
    public void safeDriveDataOlderThanTheDashcamsIsNotAnUpgrade() throws Exception {
        // Connected, so the manager knows the version the dashcam holds.
        connectThroughHotspot();
        // the dashcam holds safe-drive data 1.02.03: the server's 0.5.0 is older though its second part is higher
        assertFalse(FirmwareManager.getInstance().compareToVersion("0.5.0"));
    }

    @Test
    public void aModelsFirmwareIsDownloadedWithItsOwnVersionAfterAnotherModelsLookUp() throws Exception {
        FirmwareManager manager = FirmwareManager.getInstance();
        // The first model looked up below is the one saved as last connected, with version 1.00.00
        // and local id 1.
        manager.setLastConnectedModelInfo(context, "DC-M1-FG", "1.00.00", "1");
        Handler handler = new Handler(Looper.getMainLooper());
        // The other model is looked up last, so the download below must use the first model's own
        // version and not the one from the latest look-up.
        for (Enums.AmbaModel model : new Enums.AmbaModel[]{Enums.AmbaModel.DC_M1_FG, Enums.AmbaModel.F800PRO}) {
            boolean[] answered = {false};
            manager.requestRecentVersion(handler, model, () -> answered[0] = true);
            waitFor("the look-up of " + model, 15000, () -> answered[0]);
        }
        FirmwareManager.DownloadResult[] result = {null};
        manager.startDownload(handler, context, Enums.AmbaModel.DC_M1_FG, new FirmwareManager.DownloadListener() {
            public void onProgress(int progress, int total) {}
            public void onResult(FirmwareManager.DownloadResult r, String filePath) { result[0] = r; }
            public void onNextDownloadReady(FirmwareManager mgr, int index) {}
        });
        waitFor("the download", 15000, () -> result[0] != null);
        assertEquals(FirmwareManager.DownloadResult.NoError, result[0]);
        // The file is named with the model in lower case and the server's version 1.03.00 for it.
        assertEquals("dc-m1-fg_1.03.00.zip", new File(pref("PREFS_KEY_DOWNLOAD_FILENAME")).getName());
        assertEquals("1.03.00", DatabaseManager.getSingleton(context).requestDataBase(501, null).get(0).get("version"));

        // a model saved before with an older version: its local version is the newer one
        manager.saveVersion(context, Enums.AmbaModel.F800PRO, "1.00.02", 1);
        manager.saveVersion(context, Enums.AmbaModel.F800PRO, "1.02.03", 1);
        assertEquals("1.02.03", manager.getLocalVersion(Enums.AmbaModel.F800PRO));
    }

    @Test
    public void theFirmwarePageOpensBeforeTheConnectedDashcamsModelIsStored() throws Exception {
        turnHotspotOn();
        connection.connect(context, "127.0.0.1");
        waitForState(Enums.AmbaConnectionState.Connected);
        // the start's warning is left open, so no firmware check has stored the dashcam's model
        openMain();
        openSettingsTab();
        choose(R.string.menu_customer_support, CustomerSupportFrag.class);
        choose(R.string.firmware_download, FirmwareDownloadFrag.class);
        View page = current().getView();
        // With no model stored, the page shows its no-data view and keeps the download button off.
        assertEquals(View.VISIBLE, page.findViewById(R.id.vSpinnerProductNameNoData).getVisibility());
        assertFalse(page.findViewById(R.id.btn_download_firmware).isEnabled());
    }

    @Test
    public void aModelTheFirmwareServerDoesNotKnowGetsNoVersion() throws Exception {
        // the firmware server knows no firmware of the stand-in dashcam's local id 1
        cloud.stop();
        // The cloud is restarted from a copy of its seed data in which the first firmware entry
        // has local id 2.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/cloud-seed.json").toPath()), StandardCharsets.UTF_8));
        seed.getJSONArray("firmware").getJSONObject(0).put("localId", "2");
        File seedFile = folder.newFile("seed.json");
        Files.write(seedFile.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 picks a new port, so the cloud address and the firmware addresses are set again
        // below.
        cloud = new CloudServer(0, seedFile);
        cloud.start();
        System.setProperty("cloud.url", cloud.getUrl());
        // Rerun so FirmwareManager starts over and points at the new server's port.
        pointFirmwareServerAtTheStandIn();

        openMainConnected();
        openSettingsTab();
        choose(R.string.menu_customer_support, CustomerSupportFrag.class);
        choose(R.string.firmware_download, FirmwareDownloadFrag.class);
        View page = current().getView();
        TextView label = page.findViewById(R.id.firmware_update_info_label);
        // The expected label is msg_newest_version formatted with the no-version string.
        String none = String.format(activity.getString(R.string.msg_newest_version), activity.getString(R.string.str_firmware_version_no));
        waitFor("no version", 15000, () -> none.equals(label.getText().toString()));
        assertFalse(page.findViewById(R.id.btn_download_firmware).isEnabled());
    }

    @Test
    public void aModelConnectedBeforeIsLookedUpByItsFullName() throws Exception {
        // a DC-M1-FG dashcam connected before; its name also holds "M1", which names another model
        FirmwareManager.getInstance().setLastConnectedModelInfo(context, "DC-M1-FG", "1.00.00", "1");
        // No dashcam is connected; the page uses the saved model info.
        openMain();
        openSettingsTab();
        choose(R.string.menu_customer_support, CustomerSupportFrag.class);
        choose(R.string.firmware_download, FirmwareDownloadFrag.class);
        TextView label = current().getView().findViewById(R.id.firmware_update_info_label);
        // 1.03.00 is the server's version for that model, so another model's version does not
        // appear in its place.
        waitFor("the server's version of DC-M1-FG", 15000, () -> label.getText().toString().contains("1.03.00"));
    }

    @Test
    public void anUnreachableFirmwareServerIsToldInAToast() throws Exception {
        // A closed port makes the version look-up fail, which the page shows as a network error
        // toast.
        System.setProperty("firmware.version.url", "http://127.0.0.1:" + closedPort() + "/link/DashCam/GetFirmVer.asp");
        FirmwareManager.getInstance().setLastConnectedModelInfo(context, "DC-M1-FG", "1.00.00", "1");
        openMain();
        openSettingsTab();
        choose(R.string.menu_customer_support, CustomerSupportFrag.class);
        choose(R.string.firmware_download, FirmwareDownloadFrag.class);
        waitForToast(R.string.network_error_noti);
    }

    @Test
    public void appInfoShowsTheAppVersionAndTheTermsOpen() throws Exception {
        openMain();
        openSettingsTab();
        choose(R.string.menu_app_info, AppInfoFrag.class);
        // Row id 1 of the app info page shows the app version.
        assertEquals("V.1.0.0", row(1).mSubText);
        // the open source licences are the page the app ships
        choose(R.string.open_source_license, null);
        TermsActivity licences = follow(activity, TermsActivity.class).get();
        assertEquals("file:///android_asset/open_source_license.html", shadowOf((WebView) licences.findViewById(R.id.terms_webview)).getLastLoadedUrl());
        // The shipped asset holds the licence text the page loads.
        assertTrue(new String(licences.getAssets().open("open_source_license.html").readAllBytes(), StandardCharsets.UTF_8).contains("Apache License 2.0"));

        activity.onBackPressed();
        waitFor("the settings tab", 5000, () -> current() instanceof MainMenuSettingFrag && current().isResumed());
        choose(R.string.str_terms, TermsFrag.class);
        ListView terms = current().getView().findViewById(R.id.lv_listview);
        // The list is filled from the cloud, so the wait covers the request; two terms are
        // expected.
        waitFor("the terms list", 15000, () -> terms.getAdapter().getCount() == 2);
        assertEquals("Location information terms", terms.getAdapter().getItem(0));
        // Tapping the first term opens TermsActivity with its title and the cloud's page for that
        // term.
        terms.performItemClick(null, 0, 0);
        TermsActivity page = follow(activity, TermsActivity.class).get();
        assertEquals("Location information terms", ((TextView) page.findViewById(R.id.terms_title)).getText().toString());
        assertEquals(cloud.getUrl() + "/web/terms/LOC01", shadowOf((WebView) page.findViewById(R.id.terms_webview)).getLastLoadedUrl());
    }
}
