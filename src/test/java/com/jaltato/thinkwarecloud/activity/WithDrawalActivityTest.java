package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaltato.thinkwarecloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Withdrawal from the e-mail sign-in screen: the account leaves and cannot sign in again. */
@RunWith(RobolectricTestRunner.class)
public class WithDrawalActivityTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void withdrawnAccountIsSignedOutAndRefused() throws Exception {
        LoginActivity login = CloudStandIn.openLogin(LoginActivity.INTENT_VALUE_WITHDRAWAL, CloudStandIn.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        CloudStandIn.await("signed in", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WithDrawalActivity.class.getName(), next.getComponent().getClassName());

        WithDrawalActivity withdrawal = Robolectric.buildActivity(WithDrawalActivity.class, next).setup().get();
        withdrawal.findViewById(R.id.btn_withdrawal).performClick();
        CloudStandIn.await("withdrawn", withdrawal::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_withdrawal_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", cloud.env.getSessionId());
        assertTrue("ACTION_WITHDRAWAL sent", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.jaltato.thinkwarecloud.ACTION_WITHDRAWAL".equals(sent.getAction())));

        CloudStandIn.openLogin(null, CloudStandIn.PASSWORD).findViewById(R.id.login_btn).performClick();
        CloudStandIn.await("refused", () -> RuntimeEnvironment.getApplication().getString(R.string.event_non_identity_email)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
