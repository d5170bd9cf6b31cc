/*
 * Sends the init and sign-in requests to the server through RequestHelper.requestSgw, and each
 * reply goes to the listener given to the constructor. Sign-in needs the separator key and
 * encryption salt held by RuntimeEnv. When either is empty, requestLogin sends init instead and
 * returns without signing in, so the caller must call requestLogin again once those values are
 * set.
 */
package com.jaltato.thinkwarecloud.activity;

import android.os.Handler;
import android.text.TextUtils;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class LogInRequestHelper {
    private Handler handler;
    private IContentListListener listener;

    public LogInRequestHelper(IContentListListener listener) {
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, such as the main thread.
        handler = new Handler();
        this.listener = listener;
    }

    public void requestInit(){
        String url = String.format(DashcamApplication.getContext().getResources().getString(R.string.request_init), RequestHelper.getServerUrl());
        RequestHelper.requestSgw("init", url, null, listener,null, handler);
    }

    public void requestLogin(String accessToken){
        RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
        String aesKey = runtimeEnv.getSeparatorKey();
        String salt = runtimeEnv.getEncryptionSalt();

        // Without the key material from the init call, request it first
        if(TextUtils.isEmpty(aesKey) || TextUtils.isEmpty(salt)){
            requestInit();
            return;
        }

        String url = String.format(DashcamApplication.getContext().getResources().getString(R.string.webrequest_sing_in), RequestHelper.getServerUrl());
        // The two entries become the JSON body built by JsonUtil, with the access token under
        // "authToken" and the current language under "lang".
        Map<String,String> map = new HashMap<String, String>();
        try {
            map.put("authToken", accessToken);
            map.put("lang", Util.getLanguage());
        }catch (Exception e){
            e.printStackTrace();
        }

        RequestHelper.requestSgw("sign.in", url, JsonUtil.mapToJsonString(map), listener, null, handler);
    }
}
