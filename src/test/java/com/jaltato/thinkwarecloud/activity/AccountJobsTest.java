/*
 * Tests the account and registration jobs, each started from the screen a user would start it on,
 * with results read back from the cloud server by HTTP. Most tests sign in through the settings
 * header: the browser intent's login page gets the seed credentials by a form post, and the
 * returned link is fed to MainActivity as a new intent. cloudCommand then asks the server
 * directly, with the app's session and phone id, what it now holds, such as the account, the
 * dashcam list or a stored agreement. Screen helpers find fragments in frag_main, dialogs by text
 * and list rows by their text.
 */
package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.fragment.DeleteAccountFrag;
import com.jaltato.thinkwarecloud.fragment.DeviceNameEditFrag;
import com.jaltato.thinkwarecloud.fragment.MainMenuSettingFrag;
import com.jaltato.thinkwarecloud.fragment.ManageAccountFrag;
import com.jaltato.thinkwarecloud.fragment.PrefBaseFrag;
import com.jaltato.thinkwarecloud.fragment.RegistDeviceManageFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The account and registration jobs, each from the screen where it starts, against the cloud
 * stand-in (and the dashcam stand-in where a dashcam is connected).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {
    /**
     * The seed account's credentials; the same ones AppTestBase's sign-in posts.
     */
    private static final String EMAIL = "driver@example.com";
    private static final String PASSWORD = "drive1234";

    private RuntimeEnv env;

    @Before
    public void freshAccountState() {
        // The web-login holder and MainActivity's static dashcam list are cleared as well, so no
        // sign-in state carries into the next test.
        ReflectionHelpers.setStaticField(WebLogin.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "blackboxList", null);
        env = RuntimeEnv.getInstance(DashcamApplication.getContext());
    }

    @Test
    public void webSignInFromTheSettingsHeaderKeepsTheSessionAndShowsTheEmail() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(main);
        screen("MainActivity", "settings header " + headerTitle((MainMenuSettingFrag) waitForPage(main.get(), MainMenuSettingFrag.class)));
        // Result code "000" for the account's own session shows that the cloud accepts the session
        // the app kept.
        assertEquals("000", cloudCommand("push.get", "{}").getJSONObject("header").getString("resultCd"));
    }

    @Test
    public void signOutFromManageAccountEndsTheSession() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(main);
        // Saved before the sign-out, so the old session can be tried against the cloud afterwards.
        String session = env.getSessionId();
        ManageAccountFrag account = openManageAccount(main.get());
        account.getView().findViewById(R.id.frag_list_button_button).performClick();
        MainMenuSettingFrag settings = (MainMenuSettingFrag) waitForPage(main.get(), MainMenuSettingFrag.class);
        // After the sign-out the header shows the empty-account text instead of the e-mail.
        waitFor("the signed-out header", 10000, () -> context.getString(R.string.common_empty_account).equals(headerTitle(settings)));
        assertEquals("", env.getEmailId());
        assertEquals("", env.getSnskind());
        // The old session now gets resultCd "130" rather than "000": the cloud no longer takes it.
        assertEquals("130", cloudCommand("push.get", "{}", session).getJSONObject("header").getString("resultCd"));
    }

    @Test
    public void aSignOutThatCannotReachTheCloudIsToldAndFreesTheScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(main);
        ManageAccountFrag account = openManageAccount(main.get());
        // The app reads the cloud address from this property, so pointing it at a closed port
        // makes the sign-out request fail.
        System.setProperty("cloud.url", "http://127.0.0.1:" + closedPort());
        account.getView().findViewById(R.id.frag_list_button_button).performClick();
        waitFor("the network error", 15000, () -> context.getString(R.string.network_error_noti).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must close even though the request failed.
        waitFor("the progress hidden", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        // A failed sign-out leaves the account signed in.
        assertEquals(EMAIL, env.getEmailId());
    }

    /**
     * Binds a free local port and closes it on return, so nothing is listening there afterwards.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    public void withdrawalFromManageAccountLeavesTheAccountAndSignsOut() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(main);
        ManageAccountFrag account = openManageAccount(main.get());
        // Rows are matched by their text, here the withdrawal label.
        clickRow(account.getView().findViewById(R.id.frag_list_button_listview), context.getString(R.string.str_withdrawal));
        DeleteAccountFrag withdrawal = (DeleteAccountFrag) waitForPage(main.get(), DeleteAccountFrag.class);
        ((EditText) withdrawal.getView().findViewById(R.id.frag_delete_account_password)).setText(PASSWORD);
        withdrawal.getView().findViewById(R.id.frag_delete_account_button).performClick();
        // A withdrawal ends by signing out, which empties the stored e-mail.
        waitFor("the sign-out after the withdrawal", 15000, () -> env.getEmailId().isEmpty());
        assertEquals(context.getString(R.string.str_withdrawal_toast), ShadowToast.getTextOfLatestToast());
        // The login page answers without a redirect once the account is gone, so submitLoginPage
        // gives null.
        assertNull("the cloud no longer knows the account", submitLoginPage(EMAIL, PASSWORD));
    }

    @Test
    public void theMainScreenSendsTheAppLanguageToTheAccount() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(main);
        // The default locale is changed after sign-in, so only the next MainActivity start sees
        // German.
        Locale.setDefault(Locale.GERMANY);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The account's language is sent in the background; the test polls the account for
            // "de", then checks country "DE".
            waitFor("the language on the account", 15000, () -> "de".equals(account().optString("lang")));
            assertEquals("DE", account().optString("country"));
        } finally {
            // Restored to US so later tests see the locale they ran under before this one.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void locationTermsAreListedOneIsReadAndTheAgreementIsStored() throws Exception {
        signIn(Robolectric.buildActivity(MainActivity.class).setup());
        ActivityController<AcceptTermsActivity> controller = Robolectric.buildActivity(AcceptTermsActivity.class).setup();
        AcceptTermsActivity terms = controller.get();
        LinearLayout list = terms.findViewById(R.id.terms_list);
        // The terms arrive from the cloud asynchronously; the seed offers two.
        waitFor("the terms", 15000, () -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.accept_terms_item_contents).performClick();
        TermsActivity one = follow(terms, TermsActivity.class).get();
        assertEquals("Location information terms", ((TextView) one.findViewById(R.id.terms_title)).getText().toString());
        // The terms page loads its URL from the cloud server, e.g. its address followed by
        // "/web/terms/LOC01".
        assertEquals(cloud.getUrl() + "/web/terms/LOC01", shadowOf((WebView) one.findViewById(R.id.terms_webview)).getLastLoadedUrl());

        // the confirm is enabled only once every term is ticked
        for (int i = 0; i < 2; i++) {
            // Checked before each tick: still disabled with none and with one of two ticked.
            assertFalse(terms.findViewById(R.id.confirm_accept).isEnabled());
            list.getChildAt(i).findViewById(R.id.accept_terms_checkbox).performClick();
        }
        assertTrue(terms.findViewById(R.id.confirm_accept).isEnabled());
        terms.findViewById(R.id.confirm_accept).performClick();
        waitFor("the agreement", 15000, terms::isFinishing);
        assertEquals(AcceptTermsActivity.RESULT_CODE_DONE, shadowOf(terms).getResultCode());
        // The agreement is stored per dashcam uuid and clipped phone id, so the query is made with
        // the same two values.
        JSONObject stored = cloudCommand("location.getlocagreeinfo", new JSONObject().put("uuid", env.getUUID())
                .put("phoneId", com.jaltato.thinkwarecloud.util.Util.clippingText(env.getDeviceUUID())).toString());
        assertEquals("Y", stored.getJSONArray("body").getJSONObject(0).getString("locTermsAgreeYn"));
    }

    @Test
    public void aDashcamConnectedEarlierIsRegisteredWithItsModelAndASecondTryIsAnsweredAsAlreadyRegistered() throws Exception {
        joinDashcamWifi();
        // Connects as a client at a fixed address on the dashcam's Wi-Fi and waits for the
        // ClientConnected state.
        connection.connectClient(context, "192.168.225.10");
        waitForState(Enums.AmbaConnectionState.ClientConnected);
        // the user turned off the Wi-Fi restriction and recording warnings earlier
        env.setPopupWifiRestrict(true);
        // Both popups are switched off so that the registration offer is the dialog the test
        // answers.
        env.setPopupDisable(RuntimeEnv.DisabledPopup.ADAS_AND_RECORDING, true);
        signIn(Robolectric.buildActivity(MainActivity.class).setup());
        String uuid = "U1000-0042";
        ConnectionHistoryManager history = ConnectionHistoryManager.getInstance(context);
        // Puts this dashcam in the connection history, which the next MainActivity start offers
        // for registration.
        history.checkConnectionHistory(uuid, "U1000");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second button accepts the offer, which leads to the terms screen.
        answerDialog(context.getString(R.string.dialog_terms_registration_confirm, "U1000"), DialogButton.SECOND);
        waitFor("the terms screen", 15000, () -> shadowOf(main).peekNextStartedActivity() != null);
        AcceptTermsActivity terms = follow(main, AcceptTermsActivity.class).get();
        LinearLayout list = terms.findViewById(R.id.terms_list);
        waitFor("the terms", 15000, () -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).findViewById(R.id.accept_terms_checkbox).performClick();
        }
        terms.findViewById(R.id.confirm_accept).performClick();
        waitFor("the registration", 15000, terms::isFinishing);
        BlackboxRegiCompleteActivity done = follow(terms, BlackboxRegiCompleteActivity.class).get();
        assertEquals("U1000", ((TextView) done.findViewById(R.id.activity_blackbox_regi_complete_device)).getText().toString());
        // The cloud's dashcam list now holds the uuid with the U1000 model, in that field order.
        assertTrue(cloudCommand("blackbox.list", "").getJSONArray("body").toString().contains("{\"uuid\":\"" + uuid + "\",\"model\":\"U1000\""));
        // A registered dashcam is removed from the connection history.
        assertTrue(history.getConnectionHistoryList().isEmpty());

        // A second check for the same dashcam makes the next start try to register it again; the
        // cloud answers that it exists.
        history.checkWifiConnectedTerms(uuid, "U1000");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the second registration's answer", 15000, () -> shadowOf(again).peekNextStartedActivity() != null);
        RegistFailAlreadyExistActivity exists = follow(again, RegistFailAlreadyExistActivity.class).get();
        screen("RegistFailAlreadyExistActivity", "already registered " + exists.getIntent().getStringExtra("uuid"));
        assertEquals(uuid, exists.getIntent().getStringExtra("uuid"));
    }

    @Test
    public void aRegisteredDashcamIsDroppedFromTheHistoryAndTheOfferOfTheNextKeepsThePopupsQueuedBehindIt() throws Exception {
        // Popups are off as in the registration test, so the offer dialog is the one answered.
        env.setPopupWifiRestrict(true);
        env.setPopupDisable(RuntimeEnv.DisabledPopup.ADAS_AND_RECORDING, true);
        signIn(Robolectric.buildActivity(MainActivity.class).setup());
        ConnectionHistoryManager history = ConnectionHistoryManager.getInstance(context);
        // Two dashcams in the history: U1000-0042, then F800PRO-0001, which the seed account
        // already has.
        history.checkConnectionHistory("U1000-0042", "U1000");
        // Marks U1000-0042 as the dashcam connected last.
        env.setUUID("U1000-0042");
        history.checkConnectionHistory("F800PRO-0001", "F800PRO");

        // the account's F800PRO goes from the history, the dashcam connected last stays
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only the unregistered, last-connected dashcam may remain in the history.
        waitFor("the registered dashcam dropped from the history", 15000, () -> history.getConnectionHistoryList().size() == 1
                && "U1000-0042".equals(history.getConnectionHistoryList().get(0).getValue("model_uuid")));

        // it is offered next; the registration-complete popup queued before the offer still comes
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A registration-complete popup is queued before the offer appears.
        context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_DEVICE_REGI"));
        // Answering the offer with the first button lets the queued popup come after it.
        answerDialog(context.getString(R.string.dialog_terms_registration_confirm, "U1000"), DialogButton.FIRST);
        assertTrue(started(main, BlackboxRegiCompleteActivity.class));
    }

    @Test
    public void popupsQueuedAfterTheTermsCheckAndTheUnregisteredDeviceNoticeStillCome() throws Exception {
        env.setPopupWifiRestrict(true);
        env.setPopupDisable(RuntimeEnv.DisabledPopup.ADAS_AND_RECORDING, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // an older dashcam without cloud functions: its terms are not asked for
        env.setModelId("F770");
        context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS"));
        context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_DEVICE_REGI"));
        // Runs the two broadcasts' receivers before the pause and resume.
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume is what the test expects to bring the queued popup up.
        main.pause().resume();
        assertTrue(started(main.get(), BlackboxRegiCompleteActivity.class));

        // a cloud dashcam: the terms reply comes after the next popup is queued
        env.setModelId("F800PRO");
        context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_ACCEPT_TERMS"));
        context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_DEVICE_REGI"));
        waitFor("the terms reply", 15000, () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        // The terms screen comes first; the queued popup still follows on the next resume.
        assertTrue(started(main.get(), AcceptTermsActivity.class));
        main.pause().resume();
        assertTrue(started(main.get(), BlackboxRegiCompleteActivity.class));

        // the notice of an unregistered dashcam shows what is queued
        context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_DEVICE_REGI"));
        // The unregistered-device notice, sent after a queued popup, must not drop it.
        context.sendBroadcast(new Intent("com.jaltato.thinkwarecloud.ACTION_EXIST_NOT_REG_DEVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(main.get(), BlackboxRegiCompleteActivity.class));
    }

    @Test
    public void aRegisteredDashcamRenamedIsShownByItsNewNameInTheList() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(main);
        ManageAccountFrag account = openManageAccount(main.get());
        clickRow(account.getView().findViewById(R.id.frag_list_button_listview), context.getString(R.string.regist_device_manage));
        RegistDeviceManageFragment devices = (RegistDeviceManageFragment) waitForPage(main.get(), RegistDeviceManageFragment.class);
        // The registered dashcams load asynchronously; the seed account has two.
        waitFor("the registered dashcams", 15000, () -> rowCount(devices) == 2);
        // A row shows the nickname followed by the model in brackets.
        clickRow(devices.getView().findViewById(R.id.pref_list), "F800PRO (F800PRO)");
        DeviceNameEditFrag edit = (DeviceNameEditFrag) waitForPage(main.get(), DeviceNameEditFrag.class);
        ((EditText) edit.getView().findViewById(R.id.frag_device_name_input)).setText("Family car");
        edit.getView().findViewById(R.id.frag_device_name_save).performClick();
        RegistDeviceManageFragment shown = (RegistDeviceManageFragment) waitForPage(main.get(), RegistDeviceManageFragment.class);
        // Back on the list, the renamed dashcam appears as "Family car (F800PRO)".
        waitFor("the new name in the list", 15000, () -> rowTexts(shown).contains("Family car (F800PRO)"));
        // The cloud keeps the nickname Base64-encoded without line breaks, so the test looks for
        // that encoding in the list.
        assertTrue(cloudCommand("blackbox.list", "").getJSONArray("body").toString().contains(
                new String(android.util.Base64.encode("Family car".getBytes(), android.util.Base64.NO_WRAP))));
    }

    /** Clicks the settings header, signs in on the stand-in's page the browser opens, and returns to the app. */
    private void signIn(ActivityController<MainActivity> main) throws Exception {
        MainActivity activity = main.get();
        // The settings tab is enabled only once the cloud is reached, as on the first start.
        waitFor("the settings tab enabled", 15000, () -> activity.findViewById(R.id.main_layout_menu_button_setting).isEnabled());
        activity.findViewById(R.id.main_layout_menu_button_setting).performClick();
        MainMenuSettingFrag settings = (MainMenuSettingFrag) waitForPage(activity, MainMenuSettingFrag.class);
        ListView list = settings.getView().findViewById(R.id.pref_list);
        // Row 0 of the settings list is the account header; tapping it while signed out opens the
        // login page in the browser.
        list.getChildAt(0).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        screen("browser", "sign-in page " + page);
        // Posting the seed credentials gives the link the page would send the browser back to.
        String back = submitLoginPage(page.toString(), EMAIL, PASSWORD);
        // Delivering that link to the running MainActivity finishes the sign-in.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        waitFor("the session", 15000, () -> !env.getSessionId().isEmpty());
        waitFor("the e-mail in the settings header", 10000, () -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
            // Ends only when the settings page is resumed and its header shows the signed-in
            // e-mail.
            return shown instanceof MainMenuSettingFrag && shown.isResumed() && EMAIL.equals(headerTitle((MainMenuSettingFrag) shown));
        });
    }

    /** Posts the login form as the browser would: the return link the page sends to, or null when refused. */
    private String submitLoginPage(String email, String password) throws Exception {
        // The login page with the app's return link as redirect_uri, URL-encoded.
        return submitLoginPage(cloud.getUrl() + "/web/login?redirect_uri=dashcamcloud%3A%2F%2Fweblogin", email, password);
    }

    private String submitLoginPage(String page, String email, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header are read directly.
        http.setInstanceFollowRedirects(false);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        String form = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A 302 means accepted and gives the return link; any other code means refused and gives
        // null.
        return http.getResponseCode() == 302 ? http.getHeaderField("Location") : null;
    }

    /** Whether the activity has started one of this type since it was last asked. */
    private static boolean started(Activity from, Class<?> type) {
        // Takes started intents until a match or none are left; each one taken is gone, so a later
        // call sees only newer starts.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private enum DialogButton { FIRST, SECOND }

    /** Waits for the dialog showing the text and presses one of its buttons. */
    private void answerDialog(String text, DialogButton button) throws Exception {
        // Waits until the latest dialog is showing and its main text is exactly the given one.
        waitFor("the dialog " + text, 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_main_text)).getText().toString()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // FIRST presses dialog_button_1 and SECOND presses dialog_button_2.
        dialog.findViewById(button == DialogButton.FIRST ? R.id.dialog_button_1 : R.id.dialog_button_2).performClick();
    }

    private Fragment waitForPage(MainActivity activity, Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), 10000, () -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
            // Also requires the fragment to be resumed and its view built, so callers can look up
            // views at once.
            return type.isInstance(shown) && shown.isResumed() && shown.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    private static String headerTitle(MainMenuSettingFrag settings) {
        // Reads the first laid-out child of the settings list, which is the account header row.
        return ((TextView) ((ListView) settings.getView().findViewById(R.id.pref_list)).getChildAt(0)
                .findViewById(R.id.list_item_header_title)).getText().toString();
    }

    private ManageAccountFrag openManageAccount(MainActivity activity) throws Exception {
        MainMenuSettingFrag settings = (MainMenuSettingFrag) waitForPage(activity, MainMenuSettingFrag.class);
        ((ListView) settings.getView().findViewById(R.id.pref_list)).getChildAt(0).performClick();
        return (ManageAccountFrag) waitForPage(activity, ManageAccountFrag.class);
    }

    /** Clicks the list row whose text is the given one. */
    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // Passes the built row and its id so the list's item-click listener runs as on a
                // real tap.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static int rowCount(PrefBaseFrag page) {
        return ((ListView) page.getView().findViewById(R.id.pref_list)).getAdapter().getCount();
    }

    /**
     * Joins each row's texts with '|', so callers can check for one row's text with contains.
     */
    private static String rowTexts(PrefBaseFrag page) {
        ListView list = page.getView().findViewById(R.id.pref_list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(texts(list.getAdapter().getView(i, null, list))).append('|');
        }
        return all.toString();
    }

    /**
     * A TextView gives its text; a group gives each child's texts followed by '|'; any other view
     * gives "". For example, a row with texts "F800PRO (F800PRO)" and "x" gives "F800PRO
     * (F800PRO)|x|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i))).append('|');
        }
        return all.toString();
    }

    /**
     * The first entry of the account list; any failure is rethrown as an AssertionError so callers
     * need no throws clause.
     */
    private JSONObject account() {
        try {
            return cloudCommand("account.get", "").getJSONArray("body").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Asks the stand-in a command with the app's session and phone id: what the stand-in now holds. */
    private JSONObject cloudCommand(String command, String body) throws Exception {
        return cloudCommand(command, body, env.getSessionId());
    }

    /**
     * Posts the raw body to "/sgw/" followed by the command, sends the given session and the app's
     * device UUID as headers, and parses the reply as JSON.
     */
    private JSONObject cloudCommand(String command, String body, String session) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(cloud.getUrl() + "/sgw/" + command).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("session-id", session);
        http.setRequestProperty("device-id", env.getDeviceUUID());
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
