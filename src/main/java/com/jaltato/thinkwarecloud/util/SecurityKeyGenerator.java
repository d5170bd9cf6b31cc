package com.jaltato.thinkwarecloud.util;

import android.content.Context;

import com.jaltato.thinkwarecloud.common.RuntimeEnv;

import java.util.HashMap;

/**
 * The signed-in account's credentials, kept by RuntimeEnv (the password in memory only, not in its
 * preferences), so that RuntimeEnv.deleteLogoutPref clears them.
 */
public class SecurityKeyGenerator {

    private static SecurityKeyGenerator instance;

    private final RuntimeEnv runtimeEnv;

    private SecurityKeyGenerator(Context context) {
        runtimeEnv = RuntimeEnv.getInstance(context);
    }

    public static synchronized SecurityKeyGenerator getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityKeyGenerator(context.getApplicationContext());
        }
        return instance;
    }

    /** An e-mail and password sign-in: the account is of the "GENERAL" kind (web sign-in keeps the page's kind). */
    public void setEmailAndPassword(String email, String password) {
        runtimeEnv.setEmailId(email);
        runtimeEnv.setEmailPassword(password);
        runtimeEnv.setSnskind("GENERAL");
    }

    /** Keys "email" and "emailpasswrod". */
    public HashMap<String, String> getEmailAndPassword() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("email", runtimeEnv.getEmailId());
        map.put("emailpasswrod", runtimeEnv.getEmailPassword());
        return map;
    }

    public String getEmail() {
        return runtimeEnv.getEmailId();
    }

    public String getSnskind() {
        return runtimeEnv.getSnskind();
    }
}
