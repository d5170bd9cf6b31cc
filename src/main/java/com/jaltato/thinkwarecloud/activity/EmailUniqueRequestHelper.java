package com.jaltato.thinkwarecloud.activity;

import android.content.Context;
import android.text.TextUtils;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the cloud with a GET whether the saved account's e-mail is unique. The request runs on its
 * own thread, since the launcher calls this from onCreate; the answer is only logged.
 */
public class EmailUniqueRequestHelper {
    private static final String TAG = "EmailUniqueRequestHelper";

    /** Sends nothing when no e-mail is saved. */
    public void sendGet() throws Exception {
        Context context = DashcamApplication.getContext();
        String email = RuntimeEnv.getInstance(context).getEmailId();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        final URL url = new URL(String.format(context.getString(R.string.request_email_unique),
                RequestHelper.getServerUrl(), URLEncoder.encode(email, "UTF-8")));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    Logger.d(TAG, "GET " + url + " -> " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, "GET " + url + " failed: " + e);
                }
            }
        }).start();
    }
}
