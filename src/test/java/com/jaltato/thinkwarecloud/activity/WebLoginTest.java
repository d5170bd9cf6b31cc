package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.jaltato.thinkwarecloud.AppTestBase;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Web sign-in: the cloud's page, the token back on the return link, sign.in from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest extends AppTestBase {
    /** What the browser does: signs in on the page and follows it back to the app. */
    private Intent signInOnPage(Uri page) throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(page.toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("email=" + URLEncoder.encode(SignInScreen.EMAIL, "UTF-8")
                + "&password=" + SignInScreen.PASSWORD + "&redirect_uri="
                + URLEncoder.encode(page.getQueryParameter(WebLogin.PARAM_RETURN_URI), "UTF-8")).getBytes());
        assertEquals(302, form.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(form.getHeaderField("Location")));
    }

    @Test
    public void tokenFromTheLoginPageSignsMainActivityIn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clearNextStartedActivities();
        WebLogin.getInstance().login(main.get());
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(cloud.getUrl() + "/web/login", browser.getData().buildUpon().clearQuery().build().toString());

        Intent link = signInOnPage(browser.getData());
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // No key yet: the token waits for init, then MainActivity's init handler signs in with it.
        main.newIntent(link);
        waitFor("signed in", 15000, () -> !RuntimeEnv.getInstance(context).getSessionId().isEmpty());
        assertEquals(SignInScreen.EMAIL, SecurityKeyGenerator.getInstance(main.get()).getEmail());
        assertEquals("GENERAL", SecurityKeyGenerator.getInstance(main.get()).getSnskind());
    }
}
