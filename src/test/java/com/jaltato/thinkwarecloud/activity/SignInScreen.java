package com.jaltato.thinkwarecloud.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jaltato.thinkwarecloud.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** For the activity tests: the e-mail sign-in screen with the cloud stand-in's seed account typed in. */
final class SignInScreen {
    static final String EMAIL = "driver@example.com";
    static final String PASSWORD = "drive1234";

    /** Opens LoginActivity with the call extra and types the credentials. */
    static LoginActivity open(String call, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra(LoginActivity.INTENT_KEY_CALL, call);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_id)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // the buttons listen from 300 ms after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return login;
    }

    /** Opens the screen and taps sign-in. */
    static LoginActivity signIn(String call, String password) {
        LoginActivity login = open(call, password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }
}
