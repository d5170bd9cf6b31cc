/*
 * Signs in with the withdrawal call extra, which makes LoginActivity start WithDrawalActivity. The
 * test then taps withdraw and checks three effects: the withdrawal toast, an empty session id and
 * an ACTION_WITHDRAWAL broadcast. A last sign-in with the same credentials must be refused with
 * the event_non_identity_email message, which shows the account itself no longer signs in, beyond
 * the local session being cleared.
 */
package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Withdrawal from the e-mail sign-in screen: the account leaves and cannot sign in again. */
@RunWith(RobolectricTestRunner.class)
public class WithDrawalActivityTest extends AppTestBase {
    @Test
    public void withdrawnAccountIsSignedOutAndRefused() throws Exception {
        LoginActivity login = SignInScreen.open(LoginActivity.INTENT_VALUE_WITHDRAWAL, SignInScreen.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishing means the sign-in succeeded and the next screen's intent is
        // queued.
        waitFor("signed in", 15000, login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WithDrawalActivity.class.getName(), next.getComponent().getClassName());

        // Builds the withdrawal screen from the exact intent LoginActivity started, so any extras
        // it attached reach the screen.
        WithDrawalActivity withdrawal = Robolectric.buildActivity(WithDrawalActivity.class, next).setup().get();
        withdrawal.findViewById(R.id.btn_withdrawal).performClick();
        waitFor("withdrawn", 15000, withdrawal::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_withdrawal_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", RuntimeEnv.getInstance(context).getSessionId());
        // Searches every broadcast the application shadow recorded for the withdrawal action.
        assertTrue("ACTION_WITHDRAWAL sent", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.jaltato.thinkwarecloud.ACTION_WITHDRAWAL".equals(sent.getAction())));

        // A null call extra makes this a plain sign-in, which must now be refused.
        SignInScreen.open(null, SignInScreen.PASSWORD).findViewById(R.id.login_btn).performClick();
        waitFor("refused", 15000, () -> RuntimeEnvironment.getApplication().getString(R.string.event_non_identity_email)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
