/*
 * Runs the dashcam registration flow three times for one signed-in account on the dashcam's Wi-Fi:
 * without agreed terms, after agreeing in AcceptTermsActivity, and again once registered.
 * register() does the part every pass shares. It opens SelectRegistrationBlackboxActivity, follows
 * its notice button into GuideLineActivity and returns the intent of whatever screen the guide
 * starts as it finishes. Each pass depends on what earlier passes changed, so they must run in
 * this order.
 */
package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Registering the dashcam whose Wi-Fi the phone is on, from the cloud tab's button: refused until
 * the location terms are agreed, then registered, then refused as registered already.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectRegistrationBlackboxActivityTest extends AppTestBase {

    /** The cloud tab's register button, Next, and the screen the connection guide ends on. */
    private Intent register() throws Exception {
        SelectRegistrationBlackboxActivity select = Robolectric.buildActivity(SelectRegistrationBlackboxActivity.class).setup().get();
        select.findViewById(R.id.notice_button).performClick();
        Intent guideIntent = shadowOf(select).getNextStartedActivity();
        // Checks that the button asked for the Wi-Fi registration path; the same intent then
        // starts the guide.
        assertEquals(GuideLineActivity.INTENT_CALL_REGIST_WIFI, guideIntent.getStringExtra(GuideLineActivity.INTENT_CALL_TYPE));
        GuideLineActivity guide = Robolectric.buildActivity(GuideLineActivity.class, guideIntent).setup().get();
        // The guide finishing marks the end of the attempt, and its next started activity is the
        // result screen that the caller inspects.
        waitFor("the guide's result", 20000, guide::isFinishing);
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void refusedWithoutTermsThenRegisteredThenAlreadyRegistered() throws Exception {
        RuntimeEnv env = RuntimeEnv.getInstance(context);
        // Gives the phone a device id before signing in.
        env.setDeviceUUID("phone-1");
        SignInScreen.signIn(null, SignInScreen.PASSWORD);
        // Sign-in is asynchronous; a non-empty session id marks it done.
        waitFor("signed in", 15000, () -> !env.getSessionId().isEmpty());
        env.setLatestMenu(1);
        joinDashcamWifi();

        // With no terms agreed, the guide ends on RegistFailActivity.
        assertEquals(RegistFailActivity.class.getName(), register().getComponent().getClassName());

        AcceptTermsActivity terms = Robolectric.buildActivity(AcceptTermsActivity.class).setup().get();
        LinearLayout list = (LinearLayout) terms.findViewById(R.id.terms_list);
        // Waits for the two term rows, ticks each row's checkbox, then confirms; the screen
        // finishing means the agreement was accepted.
        waitFor("terms listed", 15000, () -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.accept_terms_checkbox).performClick();
        list.getChildAt(1).findViewById(R.id.accept_terms_checkbox).performClick();
        terms.findViewById(R.id.confirm_accept).performClick();
        waitFor("agreed", 15000, terms::isFinishing);

        Intent done = register();
        assertEquals(BlackboxRegiCompleteActivity.class.getName(), done.getComponent().getClassName());
        // The completion screen receives the model name the dashcam reports, under
        // INTENT_KEY_DEVICE_NAME.
        assertEquals("F800PRO", done.getStringExtra(BlackboxRegiCompleteActivity.INTENT_KEY_DEVICE_NAME));

        Intent again = register();
        assertEquals(RegistFailAlreadyExistActivity.class.getName(), again.getComponent().getClassName());
        // The already-registered screen carries the uuid held in RuntimeEnv under the "uuid"
        // extra.
        assertEquals(env.getUUID(), again.getStringExtra("uuid"));
    }
}
