package com.jaltato.thinkwarecloud.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;

/**
 * Shows one terms document: the title and the page at the URL given in the intent. An empty URL
 * shows the open source licences.
 */
public class TermsActivity extends BaseActivity {
    public static final String INTENT_KEY_TITLE = "intent_key_title";
    public static final String INTENT_KEY_URL = "intent_key_url";
    /** The page shown where the URL is empty: the open source licences, from the app's assets. */
    static final String OPEN_SOURCE_LICENSE_URL = "file:///android_asset/open_source_license.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        ((TextView) findViewById(R.id.terms_title)).setText(getIntent().getStringExtra(INTENT_KEY_TITLE));
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.animator.slide_down_info);
            }
        });

        WebView webView = (WebView) findViewById(R.id.terms_webview);
        // Links open inside this screen.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(INTENT_KEY_URL);
        webView.loadUrl(TextUtils.isEmpty(url) ? OPEN_SOURCE_LICENSE_URL : url);
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());
    }
}
