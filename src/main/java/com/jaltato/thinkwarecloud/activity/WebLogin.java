package com.jaltato.thinkwarecloud.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web sign-in. login opens the cloud's sign-in page (R.string.weblogin_page_url) in the browser,
 * with the app's return link (R.string.weblogin_return_uri, which MainActivity's intent filter
 * takes) in the "redirect_uri" parameter. After a good sign-in the page sends the browser to that
 * link with a "result" parameter holding the JSON object {authToken, email, snsKind}. receiveUri
 * keeps the account's e-mail and kind and signs in with the token through LogInRequestHelper. A
 * token that waits for init (no key or salt yet) is signed in by the next login call, which the
 * init reply handlers make.
 */
public class WebLogin {
    private static final String TAG = "WebLogin";

    public static final String PARAM_RETURN_URI = "redirect_uri";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_SESSION_ID = "sessionId";
    public static final String PARAM_RESULT = "result";

    private static WebLogin instance;

    /** The token received from the page while init had not yet given the key and salt. */
    private String pendingToken = null;

    private WebLogin() {}

    public static synchronized WebLogin getInstance() {
        if (instance == null) {
            instance = new WebLogin();
        }
        return instance;
    }

    /**
     * Signs in with a waiting token when the activity takes the replies; otherwise opens the
     * sign-in page.
     */
    public void login(Activity activity) {
        if (pendingToken != null && activity instanceof IContentListListener) {
            signIn((IContentListListener) activity);
            return;
        }
        openPage(activity, R.string.weblogin_page_url, null);
    }

    /** Opens the cloud's account page (password change) for the signed-in session. */
    public void account(Activity activity) {
        openPage(activity, R.string.weblogin_account_url,
                RuntimeEnv.getInstance(activity).getSessionId());
    }

    /**
     * Takes the return link. Links other than the return link, or without a result, are ignored.
     *
     * @throws JSONException when the result is no JSON object or has no authToken
     */
    public void receiveUri(Context context, Uri uri, IContentListListener listener) throws JSONException {
        Uri returnUri = Uri.parse(context.getString(R.string.weblogin_return_uri));
        if (!TextUtils.equals(uri.getScheme(), returnUri.getScheme()) || !TextUtils.equals(uri.getHost(), returnUri.getHost())) {
            return;
        }
        String result = uri.getQueryParameter(PARAM_RESULT);
        if (TextUtils.isEmpty(result)) {
            return;
        }
        JSONObject json = new JSONObject(result);
        pendingToken = json.getString("authToken");

        RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(context);
        runtimeEnv.setEmailId(json.optString("email"));
        runtimeEnv.setSnskind(json.optString("snsKind"));
        Logger.d(TAG, "receiveUri: token for " + runtimeEnv.getEmailId());

        signIn(listener);
    }

    /**
     * LogInRequestHelper sends sign.in when init has stored the key and salt, and init otherwise;
     * the token is kept until sign.in goes out.
     */
    private void signIn(IContentListListener listener) {
        RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
        boolean keyReady = !TextUtils.isEmpty(runtimeEnv.getSeparatorKey()) && !TextUtils.isEmpty(runtimeEnv.getEncryptionSalt());
        String token = pendingToken;
        if (keyReady) {
            pendingToken = null;
        }
        new LogInRequestHelper(listener).requestLogin(token);
    }

    private void openPage(Activity activity, int urlId, String sessionId) {
        Uri.Builder builder = Uri.parse(String.format(activity.getString(urlId), RequestHelper.getServerUrl())).buildUpon()
                .appendQueryParameter(PARAM_RETURN_URI, activity.getString(R.string.weblogin_return_uri))
                .appendQueryParameter(PARAM_LANG, Util.getLanguage());
        if (!TextUtils.isEmpty(sessionId)) {
            builder.appendQueryParameter(PARAM_SESSION_ID, sessionId);
        }
        Logger.d(TAG, "open " + builder.build());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
    }
}
