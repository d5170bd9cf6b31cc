package com.jaltato.thinkwarecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.amba.DashcamTestBase;
import com.jaltato.thinkwarecloud.blackbox.TCPReceiver;
import com.jaltato.thinkwarecloud.blackbox.UDPBroadcast;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.database.DatabaseManager;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.cloud.CloudServer;

/**
 * The whole app as a user meets it: the cloud stand-in and the dashcam stand-in on loopback, the
 * app's settings pointed at them, its permissions granted, and the app's singletons made anew
 * for each test's application.
 */
public abstract class AppTestBase extends DashcamTestBase {

    protected CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        for (Class<?> type : new Class<?>[]{RuntimeEnv.class, SecurityKeyGenerator.class,
                DatabaseManager.class, ConnectionHistoryManager.class}) {
            ReflectionHelpers.setStaticField(type, type == DatabaseManager.class ? "singleton" : "instance", null);
        }
        cloud = new CloudServer(0, new File("stubs/cloud-seed.json"));
        cloud.start();
        System.setProperty("cloud.url", cloud.getUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try (ServerSocket free = new ServerSocket(0)) {
            TCPReceiver.PORT = free.getLocalPort();
        }
        UDPBroadcast.PORT = dashcam.getDiscoveryPort();
    }

    @After
    public void stopCloud() throws InterruptedException {
        // A request still on the app's one download thread is let finish first: cut off by the
        // stop, it could hold that thread into the next test.
        Object downloader = ReflectionHelpers.getStaticField(RequestHelper.class, "downloader");
        for (int i = 0; i < 500 && ReflectionHelpers.getField(downloader, "thread") != null; i++) {
            Thread.sleep(10);
        }
        cloud.stop();
    }

    /** The activity the given one started last, created, started and resumed. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /**
     * The web login as a browser does it: the login page MainActivity opened gets the seed user's
     * e-mail and password, and the page's return link goes back into MainActivity.
     */
    protected void signInOnTheLoginPage(ActivityController<MainActivity> main) throws Exception {
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = shadowOf(main.get()).getNextStartedActivity();
        }
        assertNotNull("the login page opened", browser);
        HttpURLConnection form = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("email=driver%40example.com&password=drive1234".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(form.getHeaderField("Location"))));
        RuntimeEnv env = RuntimeEnv.getInstance(main.get());
        waitFor("the session", 15000, () -> !env.getSessionId().isEmpty());
    }

    /** Prints the screen a user now sees (the README's start command shows these lines). */
    protected static void screen(String name, String shows) {
        System.out.println("[screen] " + name + ": " + shows);
    }
}
