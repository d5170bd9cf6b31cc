/*
 * Drives the e-mail sign-in screen through three LoginActivity instances opened by
 * SignInScreen.open: one with a wrong password, one with the seed password and the login call
 * extra, and one with no call extra for the link check. The blocks share state through
 * RuntimeEnv's session id and the default shared preferences. The refused block asserts an empty
 * session id before the successful block sets one, so the order of the blocks matters.
 */
package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The e-mail sign-in screen: init for the key, the encrypted sign-in, the next screen, its links. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {
    @Test
    public void signInOpensTheScreenItWasCalledForAndLinksOpenTheirScreens() throws Exception {
        LoginActivity refused = SignInScreen.open(LoginActivity.INTENT_VALUE_LOGIN, "wrong-password");
        refused.findViewById(R.id.login_btn).performClick();
        // A refused sign-in shows no new screen, so the test waits, with a 15 s limit, until the
        // latest toast equals the event_email_password_input string.
        waitFor("refused", 15000, () -> RuntimeEnvironment.getApplication().getString(R.string.event_email_password_input)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", RuntimeEnv.getInstance(context).getSessionId());
        shadowOf(refused).clearNextStartedActivities();

        LoginActivity login = SignInScreen.open(LoginActivity.INTENT_VALUE_LOGIN, SignInScreen.PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // The screen finishing is the sign that the sign-in reply arrived and the next screen was
        // started, so the started intent can be read next.
        waitFor("welcome opened", 15000, login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WelcomActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(RuntimeEnv.getInstance(context).getSessionId().length() > 0);
        assertEquals(SignInScreen.EMAIL, SecurityKeyGenerator.getInstance(login).getEmail());
        // Scans every value in the default shared preferences, so the password may not be stored
        // under any key.
        assertFalse("password kept out of the preferences",
                PreferenceManager.getDefaultSharedPreferences(context).getAll().containsValue(SignInScreen.PASSWORD));

        // A null call extra and an empty password are used because only the find-password link is
        // tapped; no sign-in is sent.
        LoginActivity links = SignInScreen.open(null, "");
        links.findViewById(R.id.find_password_text).performClick();
        assertEquals(FindPassActivity.class.getName(), shadowOf(links).getNextStartedActivity().getComponent().getClassName());
    }
}
