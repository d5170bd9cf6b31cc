/*
 * Runs the app's first start as one scenario against the test cloud server and dashcam from
 * AppTestBase. With the phone's hotspot on, LauncherActivity is built, and the test waits in turn
 * for the init reply's salt, the dashcam connection and the launcher finishing. The MainActivity
 * it started is then driven through each tab, and the location terms screen it opens before any
 * sign-in is checked. screen() prints each step for a reader of the run.
 */
package com.jaltato.thinkwarecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.jaltato.thinkwarecloud.activity.AcceptTermsActivity;
import com.jaltato.thinkwarecloud.activity.LauncherActivity;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.fragment.BlackboxConnectFrag;
import com.jaltato.thinkwarecloud.fragment.MainMenuLiveFrag;
import com.jaltato.thinkwarecloud.fragment.MainMenuSettingFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher passes the permission gate, sends init to the cloud, finds
 * the dashcam through the phone's hotspot and connects, then the main screen opens its tabs and,
 * before any sign-in, offers the new user the dashcam's location terms.
 * The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launcherInitsConnectsAndOpensTheMainScreenWithItsThreeTabs() throws Exception {
        // Discovery of the dashcam in this scenario goes through the phone's hotspot, so it is
        // turned on before the launcher starts.
        turnHotspotOn();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        screen("LauncherActivity", "permission gate passed, init sent to " + cloud.getUrl());
        RuntimeEnv env = RuntimeEnv.getInstance(DashcamApplication.getContext());
        // A non-empty encryption salt marks that the cloud answered init; the salt is empty until
        // then.
        waitFor("the init reply's key and salt", 15000, () -> !env.getEncryptionSalt().isEmpty());
        // Connecting is the slowest step (discovery, then the connection itself), so it gets
        // thirty seconds.
        waitFor("the dashcam connection", 30000,
                () -> connection.getConnectionState() == Enums.AmbaConnectionState.Connected);
        screen("LauncherActivity", "connected to the dashcam " + connection.getModelId());

        waitFor("the launcher done", 15000, launcher.get()::isFinishing);
        // follow finds the MainActivity intent among everything the launcher started and builds
        // it.
        ActivityController<MainActivity> main = follow(launcher.get(), MainActivity.class);
        MainActivity activity = main.get();
        int[] tabs = {R.id.main_layout_menu_button_record_list, R.id.main_layout_menu_button_live,
                R.id.main_layout_menu_button_setting};
        Class<?>[] pages = {BlackboxConnectFrag.class, MainMenuLiveFrag.class, MainMenuSettingFrag.class};
        // The cloud tabs stay disabled until the server is reached; the settings tab stands for
        // them.
        waitFor("the cloud tabs enabled once the server is reachable", 15000,
                () -> activity.findViewById(tabs[2]).isEnabled());
        // Tabs are visited last to first, so the run ends on the record-list tab with
        // BlackboxConnectFrag shown.
        for (int i = tabs.length - 1; i >= 0; i--) {
            activity.findViewById(tabs[i]).performClick();
            Class<?> page = pages[i];
            waitFor("tab " + page.getSimpleName(), 5000,
                    () -> page.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.frag_main)));
            screen("MainActivity", "tab " + page.getSimpleName());
        }
        // With no account signed in, MainActivity starts the location terms screen on its own; the
        // test waits for any start, then checks its class.
        waitFor("the location terms checked", 15000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AcceptTermsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The terms screen opens on top; MainActivity stays, and the dashcam remains connected.
        assertFalse(activity.isFinishing());
        assertEquals(Enums.AmbaConnectionState.Connected, connection.getConnectionState());
    }
}
