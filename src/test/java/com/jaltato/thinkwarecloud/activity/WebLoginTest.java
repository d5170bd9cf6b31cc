package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;
import com.jaltato.thinkwarecloud.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stub.cloud.CloudServer;

/** Web sign-in: the cloud's page, the token back on the return link, sign.in from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    private CloudServer server;
    private RuntimeEnv env;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0, new File("stubs/cloud-seed.json"));
        server.start();
        System.setProperty("cloud.url", server.getUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Util.PERMISSIONS);
        env = RuntimeEnv.getInstance(DashcamApplication.getContext());
        env.setDeviceUUID("phone-1");
        env.setSessionId("");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("cloud.url");
    }

    /** What the browser does: signs in on the page and follows it back to the app. */
    private Intent signInOnPage(Uri page, String password) throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(page.toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("email=driver%40example.com&password=" + password + "&redirect_uri="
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
        assertEquals(server.getUrl() + "/web/login", browser.getData().buildUpon().clearQuery().build().toString());

        Intent link = signInOnPage(browser.getData(), "drive1234");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // No key yet: the token waits for init, then MainActivity's init handler signs in with it.
        env.setSeparatorKey("");
        main.newIntent(link);
        for (int i = 0; i < 1000 && env.getSessionId().isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("signed in", env.getSessionId().length() > 0);
        assertEquals("driver@example.com", SecurityKeyGenerator.getInstance(main.get()).getEmail());
        assertEquals("GENERAL", SecurityKeyGenerator.getInstance(main.get()).getSnskind());
    }
}
