package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The e-mail sign-in screen: init for the key, the encrypted sign-in, the next screen, its links. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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
    public void signInOpensTheScreenItWasCalledForAndLinksOpenTheirScreens() throws Exception {
        LoginActivity refused = CloudStandIn.openLogin(LoginActivity.INTENT_VALUE_LOGIN, "wrong-password");
        refused.findViewById(R.id.login_btn).performClick();
        CloudStandIn.await("refused", () -> RuntimeEnvironment.getApplication().getString(R.string.event_email_password_input)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", cloud.env.getSessionId());
        shadowOf(refused).clearNextStartedActivities();

        LoginActivity login = CloudStandIn.openLogin(LoginActivity.INTENT_VALUE_LOGIN, CloudStandIn.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        CloudStandIn.await("welcome opened", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WelcomActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(cloud.env.getSessionId().length() > 0);
        assertEquals(CloudStandIn.EMAIL, SecurityKeyGenerator.getInstance(login).getEmail());

        LoginActivity links = CloudStandIn.openLogin(null, "");
        links.findViewById(R.id.find_password_text).performClick();
        assertEquals(FindPassActivity.class.getName(), shadowOf(links).getNextStartedActivity().getComponent().getClassName());
    }
}
