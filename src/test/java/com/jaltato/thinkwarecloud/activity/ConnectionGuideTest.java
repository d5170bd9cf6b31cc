/*
 * Robolectric tests that drive the app's real activities against a local dashcam server (the
 * `dashcam` object) by clicking views, following the intents each screen starts, and polling until
 * the screen or the connection reaches the expected state. The tests cover the connection guide,
 * disconnecting, the hotspot list, an unsupported model and an open dashcam Wi-Fi.
 * `startedForResult` picks a request out of an activity's queue of intents started for a result,
 * and the test replays its answer with `receiveResult` or builds the next activity from that same
 * intent. `page` returns the fragment now in the main container. `rows` reads the hotspot list
 * from that fragment, so both must be called again after each navigation.
 */
package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.FixedSpeedScroller;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.fragment.BlackboxConnectFrag;
import com.jaltato.thinkwarecloud.fragment.ConnectionSettingFrag;
import com.jaltato.thinkwarecloud.fragment.HotspotSettingFrag;
import com.jaltato.thinkwarecloud.fragment.WifiSettingFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.dashcam.StandInDashcam;

/**
 * The connection guide in its modes, the connection panel on the main screen with disconnect, the
 * notice for a model the app does not know and the advice to set a password on an open dashcam
 * Wi-Fi, and the hotspots kept on the dashcam, against the stand-in dashcam.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionGuideTest extends AppTestBase {

    /**
     * Walks from the main screen's connect button to the model list, picks the row whose position
     * in `select_model_list` matches the dashcam's model, and lands on the guide. The guide's
     * pager must be using a `FixedSpeedScroller`, read from its private `mScroller` field.
     */
    @Test
    public void guideOnTheDashcamWifiConnectsAndCloses() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.blackbox_connnect).performClick();
        SelectModelActivity select = follow(main, SelectModelActivity.class).get();
        ListView models = select.findViewById(R.id.select_list);
        models.performItemClick(null, Arrays.asList(select.getResources().getStringArray(R.array.select_model_list)).indexOf(dashcam.model), 0);
        GuideLineActivity guide = follow(select, GuideLineActivity.class).get();
        ViewPager pager = guide.findViewById(R.id.guide_line_viewpager);
        assertTrue(ReflectionHelpers.getField(pager, "mScroller") instanceof FixedSpeedScroller);

        // One press of next moves the pager from page 0 to page 1, where the Wi-Fi settings button
        // lives.
        guide.findViewById(R.id.next_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.findViewById(R.id.guide_line_detail_2_wifi_setting_btn).performClick();
        // The phone joins the dashcam's Wi-Fi before the settings request is answered with
        // `RESULT_OK`, so the network has already changed when the guide handles the return.
        Intent settings = startedForResult(guide, Settings.ACTION_WIFI_SETTINGS);
        joinDashcamWifi();
        shadowOf(guide).receiveResult(settings, Activity.RESULT_OK, null);

        // The guide should connect as a client on its own and then finish; the model read over the
        // connection must equal the dashcam's model.
        waitForState(Enums.AmbaConnectionState.ClientConnected);
        waitFor("the guide closed", 5000, guide::isFinishing);
        assertEquals(dashcam.model, connection.getModelName());
        screen("MainActivity", "connected on the dashcam's Wi-Fi");
    }

    /**
     * Starts already connected as a client, so the main screen opens with the connected bar. The
     * test then disconnects through the connection panel.
     */
    @Test
    public void disconnectReturnsThePanelToItsDisconnectedState() throws Exception {
        joinDashcamWifi();
        connection.setNotConnectState();
        connection.connectClient(context, "192.168.225.10");
        waitForState(Enums.AmbaConnectionState.ClientConnected);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView bar = main.findViewById(R.id.bottom_info_contents);
        // The bar text is the connected label, one space, then the model name. It is polled
        // because it may be filled in after `setup` returns.
        waitFor("the connected bar", 5000, () -> bar.getText().toString()
                .equals(main.getString(R.string.str_main_bottom_connected_wifi) + " " + dashcam.model));

        main.findViewById(R.id.bottom_info_connection_layout).performClick();
        View disconnect = main.findViewById(R.id.blackbox_disconnect);
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        // Disconnecting asks for confirmation, and the second button of the latest `MessageDialog`
        // confirms it.
        disconnect.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();

        // The state is checked at once after confirming, while the connect button's return is
        // awaited, because the views may update later.
        assertEquals(Enums.AmbaConnectionState.NotConnected, connection.getConnectionState());
        View connect = main.findViewById(R.id.blackbox_connnect);
        waitFor("the connect button", 5000, () -> connect.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_info_connection_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.blackbox_connection_info_layout).getVisibility());
        // With no dashcam connected the settings menu button must be disabled.
        assertFalse(main.findViewById(R.id.main_layout_menu_button_setting).isEnabled());
        screen("MainActivity", "disconnected, the connect button shown");
    }

    /**
     * Hotspot route of the guide: the phone's own access-point settings supply the SSID that the
     * guide hands to the dashcam. After that the connection is expected in the `Connected` state
     * rather than `ClientConnected`.
     */
    @Test
    public void guideThroughTheHotspotFindsTheDashcamByDiscoveryAndConnects() throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration phoneHotspot = new WifiConfiguration();
        phoneHotspot.SSID = "PhoneHotspot";
        phoneHotspot.preSharedKey = "hotspot123";
        // `PhoneHotspot` set here is what the guide's hotspot page must prefill into `guide_ssid`.
        wifiManager.setWifiApConfiguration(phoneHotspot);
        joinDashcamWifi();
        connection.setNotConnectState();
        connection.connectClient(context, "192.168.225.10");
        waitForState(Enums.AmbaConnectionState.ClientConnected);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_info_connection_layout).performClick();
        // Tapping the hotspot row shows a confirmation, and its second button opens the guide.
        main.findViewById(R.id.blackbox_hotspot_connected_layout).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogBase.ButtonIndex.BUTTON_2).performClick();
        GuideLineActivity guide = follow(main, GuideLineActivity.class).get();
        ViewPager pager = guide.findViewById(R.id.guide_line_viewpager);

        // Two presses of next reach page 2. The 15-second wait allows the steps leading up to that
        // page to finish.
        guide.findViewById(R.id.next_btn).performClick();
        guide.findViewById(R.id.next_btn).performClick();
        waitFor("the hotspot page", 15000, () -> pager.getCurrentItem() == 2);
        EditText ssid = pager.findViewById(R.id.guide_ssid);
        assertEquals("PhoneHotspot", ssid.getText().toString());
        // Leaving the hotspot page must have stored `PhoneHotspot` on the dashcam before the
        // waiting page is shown.
        guide.findViewById(R.id.next_btn).performClick();
        waitFor("the hotspot wait", 5000, () -> pager.getCurrentItem() == 3);
        assertTrue(dashcam.getHotspots().contains("PhoneHotspot"));

        turnHotspotOn();
        waitForState(Enums.AmbaConnectionState.Connected);
        waitFor("the guide closed", 5000, guide::isFinishing);
        screen("GuideLineActivity", "found " + connection.getModelId() + " through the hotspot");
    }

    /**
     * Signs in, connects through the hotspot, and walks from the dashcam tab to the connection
     * settings and the hotspot list read from the dashcam. It then adds a hotspot through
     * `NetworkAddActivity`, including the location-terms step, and finally changes the dashcam's
     * Wi-Fi password.
     */
    @Test
    public void hotspotAddedInNetworkAddShowsInTheListReadFromTheDashcamAndItsWifiOpens() throws Exception {
        RuntimeEnv env = RuntimeEnv.getInstance(context);
        SignInScreen.signIn(null, SignInScreen.PASSWORD);
        // The session id becomes non-empty only once sign-in has completed.
        waitFor("signed in", 15000, () -> !env.getSessionId().isEmpty());
        turnHotspotOn();
        connection.setNotConnectState();
        connection.connect(context, "127.0.0.1");
        waitForState(Enums.AmbaConnectionState.Connected);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the dashcam tab", 5000, () -> page(main) instanceof BlackboxConnectFrag);
        page(main).getView().findViewById(R.id.blackbox_ap).performClick();
        // Row 0 of the preference list opens the hotspot settings.
        waitFor("the connection settings", 5000, () -> page(main) instanceof ConnectionSettingFrag);
        ((ListView) page(main).getView().findViewById(R.id.pref_list)).performItemClick(null, 0, 0);
        // `HomeWifi` is the one hotspot the dashcam starts with, so its row proves the list was
        // read from the device.
        waitFor("the dashcam's hotspots", 5000, () -> page(main) instanceof HotspotSettingFrag && rows(main).contains("HomeWifi"));
        ListView hotspots = page(main).getView().findViewById(R.id.lv_listview);
        // The last row opens the add screen. The captured request intent is then used both to
        // build `NetworkAddActivity` and, later, to answer the main screen.
        hotspots.performItemClick(null, hotspots.getCount() - 1, 0);
        Intent toAdd = startedForResult(main, NetworkAddActivity.class.getName());
        NetworkAddActivity add = Robolectric.buildActivity(NetworkAddActivity.class, toAdd).setup().get();

        // Saving with empty fields only shows the id/password toast, and the dashcam still holds
        // its one hotspot.
        add.findViewById(R.id.hotspot_add_save_access).performClick();
        assertEquals(add.getString(R.string.event_network_id_password_input), ShadowToast.getTextOfLatestToast());
        assertEquals(1, dashcam.getHotspots().size());

        ((EditText) add.findViewById(R.id.input_ssid)).setText("CarHotspot");
        ((EditText) add.findViewById(R.id.input_password)).setText("secret123");
        add.findViewById(R.id.hotspot_add_save_access).performClick();
        // A one-element array lets the polling lambda keep the intent it finds, since the lambda
        // cannot assign to a local variable.
        Intent[] toTerms = new Intent[1];
        waitFor("the location terms", 10000, () -> (toTerms[0] = startedForResult(add, AcceptTermsActivity.class.getName())) != null);
        AcceptTermsActivity terms = Robolectric.buildActivity(AcceptTermsActivity.class, toTerms[0]).setup().get();
        LinearLayout termRows = terms.findViewById(R.id.terms_list);
        waitFor("the terms", 10000, () -> termRows.getChildCount() > 0);
        // Every term row's checkbox is clicked so that confirming is accepted.
        for (int i = 0; i < termRows.getChildCount(); i++) {
            termRows.getChildAt(i).findViewById(R.id.accept_terms_checkbox).performClick();
        }
        terms.findViewById(R.id.confirm_accept).performClick();
        waitFor("the agreement stored", 10000, terms::isFinishing);
        // The terms screen's own result code is handed back to the add screen, as the system would
        // do.
        shadowOf(add).receiveResult(toTerms[0], shadowOf(terms).getResultCode(), null);

        waitFor("the hotspot added", 10000, add::isFinishing);
        assertEquals(Arrays.asList("HomeWifi", "CarHotspot"), dashcam.getHotspots());

        // a hotspot the dashcam refuses to add: the screen still closes
        dashcam.fail("add_hotspot");
        // The same request intent builds a fresh add screen. With `add_hotspot` failing, the
        // dashcam's list must keep exactly the two hotspots.
        NetworkAddActivity again = Robolectric.buildActivity(NetworkAddActivity.class, toAdd).setup().get();
        ((EditText) again.findViewById(R.id.input_ssid)).setText("CarHotspot");
        ((EditText) again.findViewById(R.id.input_password)).setText("secret456");
        again.findViewById(R.id.hotspot_add_save_access).performClick();
        waitFor("the add screen closed", 10000, again::isFinishing);
        assertEquals(Arrays.asList("HomeWifi", "CarHotspot"), dashcam.getHotspots());
        // Even when the main screen is answered with `RESULT_CANCELED`, the list is read again
        // from the dashcam and now shows `CarHotspot`.
        shadowOf(main).receiveResult(toAdd, Activity.RESULT_CANCELED, null);
        waitFor("the list read again", 5000, () -> rows(main).contains("CarHotspot"));
        screen("HotspotSettingFrag", rows(main).toString());

        // Popping the back stack returns to the connection settings. The view is awaited too,
        // since its list is clicked next.
        main.getSupportFragmentManager().popBackStack();
        waitFor("the connection settings again", 5000, () -> page(main) instanceof ConnectionSettingFrag && page(main).getView() != null);
        ((ListView) page(main).getView().findViewById(R.id.pref_list)).performItemClick(null, 1, 1);
        // Row 1 opens the Wi-Fi settings, whose SSID field must show `DASHCAM_` followed by the
        // dashcam's uuid.
        waitFor("the dashcam's Wi-Fi name", 5000, () -> page(main) instanceof WifiSettingFrag && ("DASHCAM_" + dashcam.uuid)
                .equals(((TextView) page(main).getView().findViewById(R.id.frag_wifi_ssid)).getText().toString()));

        // a new Wi-Fi password: the dashcam restarts keeping it, and its Wi-Fi info answers it
        ((EditText) page(main).getView().findViewById(R.id.frag_wifi_password)).setText("newpass12");
        page(main).getView().findViewById(R.id.frag_wifi_save).performClick();
        // Compares a nine-byte slice of the settings read back, the length of `newpass12`, so the
        // check passes only once the dashcam holds the new password.
        waitFor("the saved settings read back", 10000, () -> new String(connection.getSetting().getBytes(), 124, 9).equals("newpass12"));
        // Asks for fresh Wi-Fi info so the cached status is replaced with the dashcam's current
        // answer.
        connection.updateWifiInfo(null);
        waitFor("the new password in the Wi-Fi info", 10000, () -> "newpass12".equals(connection.getCachedWifiStatus().password));
    }

    /**
     * A second dashcam reporting model `X9` takes over the static command and data ports for this
     * test and is stopped in `finally`. The Wi-Fi-restrict popup is switched on and the
     * ADAS-and-recording popup is disabled, so the remaining popup queue is what is checked.
     */
    @Test
    public void aModelTheAppDoesNotKnowIsLeftWithANoticeAndThePopupQueuedBehindItStillComes() throws Exception {
        StandInDashcam other = new StandInDashcam(folder.newFolder("other"), 0, 0, 0, "X9", "0a0b0c0d0e0f");
        other.start();
        try {
            AmbaConnection.commandPort = other.getCommandPort();
            AmbaConnection.dataPort = other.getDataPort();
            RuntimeEnv env = RuntimeEnv.getInstance(context);
            env.setPopupWifiRestrict(true);
            env.setPopupDisable(RuntimeEnv.DisabledPopup.ADAS_AND_RECORDING, true);
            joinDashcamWifi();
            connection.connectClient(context, "192.168.225.10");
            waitForState(Enums.AmbaConnectionState.ClientConnected);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            Dialog[] notice = new Dialog[1];
            // The unsupported-model notice must appear after connecting. A one-element array keeps
            // the dialog found inside the lambda.
            waitFor("the not-supported notice", 10000, () -> (notice[0] = shownDialog(context.getString(R.string.str_unsupported_model))) != null);
            // The device-registration broadcast arrives while the notice is up. Idling the main
            // looper runs its receiver before the notice is dismissed.
            context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_DEVICE_REGI"));
            shadowOf(Looper.getMainLooper()).idle();
            notice[0].findViewById(R.id.dialog_button_1).performClick();
            // Pausing and resuming after the notice closes should start
            // `BlackboxRegiCompleteActivity`, the popup queued behind the notice.
            main.pause().resume();
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            assertTrue("the registration-complete popup", next != null
                    && BlackboxRegiCompleteActivity.class.getName().equals(next.getComponent().getClassName()));
        } finally {
            other.stop();
        }
    }

    /**
     * An empty Wi-Fi password leaves the dashcam's Wi-Fi open. The firmware-version URL is pointed
     * at the local cloud server and cleared in `finally`.
     */
    @Test
    public void theChangePasswordAdviceForAnOpenDashcamWifiOpensItsSettingsAndLeavesLaterPopupsFree() throws Exception {
        dashcam.setWifiPassword("");
        RuntimeEnv.getInstance(context).setPopupDisable(RuntimeEnv.DisabledPopup.ADAS_AND_RECORDING, true);
        System.setProperty("firmware.version.url", cloud.getUrl() + "/link/DashCam/GetFirmVer.asp");
        try {
            turnHotspotOn();
            connection.setNotConnectState();
            connection.connect(context, "127.0.0.1");
            waitForState(Enums.AmbaConnectionState.Connected);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // the newer firmware's notice is put off, then the advice comes
            Dialog[] shown = new Dialog[1];
            // The firmware notice comes first. Its first button puts it off, and only then does
            // the change-password advice appear.
            waitFor("the firmware notice", 15000, () -> (shown[0] = shownDialog(context.getString(R.string.str_siginificant_dailog_popup_1))) != null);
            shown[0].findViewById(R.id.dialog_button_1).performClick();
            waitFor("the change-password advice", 15000, () -> (shown[0] = shownDialog(context.getString(R.string.str_request_change_of_password_1))) != null);
            // Accepting the advice must open the dashcam's Wi-Fi settings in the main container.
            shown[0].findViewById(R.id.dialog_button_1).performClick();
            waitFor("the dashcam's Wi-Fi settings", 5000, () -> page(main.get()) instanceof WifiSettingFrag);

            // A push-dialog broadcast followed by pause and resume must still show its popup, so
            // the advice does not block later popups.
            context.sendBroadcast(new Intent("com.main.broadcast.PUSH_DIALOG"));
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().resume();
            waitFor("the push notification popup", 5000, () -> shownDialog(context.getString(R.string.push_notification_dialog_main)) != null);
        } finally {
            System.clearProperty("firmware.version.url");
        }
    }

    /** The dialog showing this main text, or null. */
    private static Dialog shownDialog(String text) {
        // Looks only at dialogs still showing. It compares the full text of `dialog_main_text` and
        // returns the first match, skipping dialogs without that view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView shown = dialog.findViewById(R.id.dialog_main_text);
            if (dialog.isShowing() && shown != null && text.equals(shown.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /** The next intent started for a result with this activity class name or action, or null. */
    private static Intent startedForResult(Activity from, String classOrAction) {
        // Each call to `getNextStartedActivityForResult` removes one entry, so requests that do
        // not match are dropped. A second search on the same activity only sees later requests.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            // An intent with a component is matched by class name, and one without it by its
            // action, such as `Settings.ACTION_WIFI_SETTINGS`.
            if (classOrAction.equals(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Whatever fragment currently fills `frag_main`, which changes as the tests navigate.
     */
    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    /**
     * Returns an empty list unless the hotspot settings page is showing with its view created, so
     * polls on it simply keep waiting.
     */
    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        if (page(main) instanceof HotspotSettingFrag && page(main).getView() != null) {
            ListView list = page(main).getView().findViewById(R.id.lv_listview);
            // Each row is taken as `String.valueOf` of the adapter item, so matching by SSID
            // relies on the item's string form.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(String.valueOf(list.getAdapter().getItem(i)));
            }
        }
        return rows;
    }
}
