package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.cloud.CloudServer;

/**
 * For the activity tests: the cloud stand-in on a free loopback port with the app pointed at it,
 * signed out, without key and salt, and the permission gate open.
 */
final class CloudStandIn {
    static final String EMAIL = "driver@example.com";
    static final String PASSWORD = "drive1234";

    final CloudServer server;
    final RuntimeEnv env;

    CloudStandIn() throws Exception {
        server = new CloudServer(0, new File("stubs/cloud-seed.json"));
        server.start();
        System.setProperty("cloud.url", server.getUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Util.PERMISSIONS);
        env = RuntimeEnv.getInstance(DashcamApplication.getContext());
        env.setDeviceUUID("phone-1");
        env.setSessionId("");
        env.setSeparatorKey("");
        env.setEncryptionSalt("");
    }

    void stop() {
        server.stop();
        System.clearProperty("cloud.url");
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Opens LoginActivity with the call extra and types the credentials. */
    static LoginActivity openLogin(String call, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra(LoginActivity.INTENT_KEY_CALL, call);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_id)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // the buttons listen from 300 ms after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return login;
    }

    /** Signs the seed's driver in with the e-mail sign-in screen. */
    void signIn() throws InterruptedException {
        openLogin(null, PASSWORD).findViewById(R.id.login_btn).performClick();
        await("signed in", () -> !env.getSessionId().isEmpty());
    }
}
