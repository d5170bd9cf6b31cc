/*
 * Shows the dashcam settings as a local web page in a WebView and passes settings, language and
 * commands between that page and the camera connection. Java pushes state into the page by loading
 * javascript: URLs (set_cfg, setParamLanguage, setLanguage, generateSetting, close and result
 * callbacks). The page calls back through the AndroidBridge object registered as "Dashcam". The
 * start order is doc_load_complete, which sends the current settings and language, then
 * language_set_complete, which asks the page to draw them. Edited settings come back as a hex
 * string that is decoded into the inherited mSetting and applied. The bListPage flag decides
 * whether back closes a view inside the page or leaves the fragment.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;
import com.jaltato.thinkwarecloud.amba.core.AmbaSetting;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaConnectionListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.common.dialog.ProgressDialog;
import com.jaltato.thinkwarecloud.fragment.tiger.TigerConfigSubFragment;
import com.jaltato.thinkwarecloud.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * 설정 메인 프래그먼트
 */
public class WebSettingFragment extends TigerConfigSubFragment implements AmbaConnectionListener
{
    /**
     * Used only by the Logger.d calls; the bridge and web methods log under "SETTING WEB" instead.
     */
    private static final String TAG = "WebSetting";
    /**
     * True while back should close a view inside the page. clickedList and a confirmed reset set
     * it, and onWebSettingBackPressed clears it after sending close().
     */
    public boolean bListPage = false;
    /**
     * Token delimiter for user_noti. It is a tab, matching the tab that front_only splits on and
     * the \t that WebResponseUserNoti writes back.
     */
    public String separator = "\t";

    /**
     * Set in onCreateView. Every Web* method and result callback loads its javascript: URL here,
     * so none of them may run before the view exists.
     */
    private WebView webView;
    /**
     * Created with the looper of the thread that builds the fragment. WebView calls bridge methods
     * on its own background thread, so they post through this handler before calling loadUrl,
     * showing dialogs or touching progress views.
     */
    private final Handler handler = new Handler();
    public String strCurrentNotiIndex;

    /**
     * Taken from getSetting() in onCreateView and again after a reset. Its toString() is what
     * set_cfg receives, and its get_cur_language() indexes the camera's language list.
     */
    private AmbaSetting setting;
    /**
     * Most methods reassign it from AmbaConnection.getInstance() before use; syncCameraTime uses
     * whatever value was last stored.
     */
    private AmbaConnection connection;
    /**
     * Cached system status that supplies param_lang and the languages code list; WebSetLanguage
     * fills it.
     */
    private AmbaRemoteStatus.System systemStatus;

    public final int MSG_RESOLUTION = 52;
    public final int MSG_PARKING_MOTION = 181;
    public final int MSG_PARKING_TIME = 182;
    public final int MSG_PARKING_LOW = 183;
    public final int MSG_PARKING_OFF = 180;
    public String current_noti_index;

    public class AndroidBridge
    {
        @JavascriptInterface
        public void doc_load_complete() { handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("SETTING WEB", "received msg: doc_load_complete");
                WebSetCfg();
                WebSetLanguage();
            }
        });
        }

        @JavascriptInterface
        public void language_set_complete()
        { handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("SETTING WEB", "language_set_complete : ");
                // Passing false makes generateSetting(0) the page's first render; WebBack and a
                // reset send generateSetting(1) instead.
                WebGenerateSetting(false);
            }
        });
        }

        @JavascriptInterface
        public void format()
        { handler.post(new Runnable() {
            @Override
            public void run() {
                requestFormat();
            }
        });
        }

        @JavascriptInterface
        public void adasreset()
        {
            requestAdasReset();
        }

        @JavascriptInterface
        public void setCurrentTime()
        {
            syncCameraTime();
        }

        @JavascriptInterface
        public void get_cfg(final String hex)
        { handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("SETTING WEB", "get_cfg : "+hex.length());
                // BigInteger keeps no leading zero bytes and adds a 0x00 sign byte when the top
                // bit is set, so "0001" gives the single byte 01 and "ff" gives 00 ff. An empty or
                // non-hex string throws NumberFormatException.
                byte [] setting_byte = new BigInteger(hex , 16).toByteArray();
                // The decoded bytes replace the inherited working copy, which applyConfig(false)
                // then sends; WebBack redraws the page with generateSetting(1).
                mSetting.updateString(setting_byte);
                applyConfig(false);
                WebBack();
            }
        });
        }

        @JavascriptInterface
        public void log(final String message) { handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("SETTING WEB", "received msg: log: "+message);
            }
        });
        }

        @JavascriptInterface
        public void front_only(final String value) {
            // The value must be "target\tname"; an empty value or fewer than two fields does
            // nothing. For "A\tB", A goes to frontOnly and B comes back unchanged in
            // front_only_result.
            if ( !TextUtils.isEmpty( value ) ) {
                String[] array = value.split( "\t" );
                if ( array.length > 1 ) {
                    final String target = array[ 0 ];
                    final String name = array[ 1 ];
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            showFullProgress();
                            AmbaConnection.getInstance().frontOnly( target, new AmbaResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    // The progress is hidden before the result is reported, for
                                    // success and failure alike. name sits between single quotes
                                    // in the script, so it must not contain a quote itself.
                                    hideFullProgress();
                                    // js function 호출
                                    if (success)
                                        webView.loadUrl( "javascript:front_only_result('success', '"+ name + "')");
                                    else
                                        webView.loadUrl( "javascript:front_only_result('fail', '"+ name + "')");
                                }
                            } );
                        }
                    } );
                }
            }
        }

        // Web화면에서 리스트 클릭시에 '리스트' 로 백버튼 이벤트 받기 위함.
        @JavascriptInterface
        public void clickedList()
        {
            // Runs on the bridge thread without posting. After this call, the next back press
            // calls WebClose instead of leaving the fragment.
            Logger.i("SETTING WEB", "ClickedList : ");
            bListPage = true;
        }

        @JavascriptInterface
        public void user_noti(final String message)
        {
            // message is "title\tmainText\tindex\tvalue". Tokens after the fourth are ignored, and
            // fewer than four make nextToken throw NoSuchElementException before anything is
            // posted.
            StringTokenizer st = new StringTokenizer(message, separator);
            final String title = st.nextToken();
            final String mainText = st.nextToken();
            final String notiIndex = st.nextToken();
            final String notiValue = st.nextToken();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    // The page hears back only through WebResponseUserNoti, called from the
                    // dialog's buttons.
                    showConfirmDialog(title, mainText, notiIndex, notiValue, R.string.btn_confirm, runnable);
                }
            });
        }

        @JavascriptInterface
        public void system_reset_wifi(final String hex)
        { handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("SETTING WEB", "get_cfg : "+hex.length());
                byte [] setting_byte = new BigInteger(hex , 16).toByteArray();
                mSetting.updateString(setting_byte);
                applyConfigAndSystemReset();
            }
        });
        }

        @JavascriptInterface
        public void system_reset_resolution(final String hex)
        { handler.post(new Runnable() {
            @Override
            public void run() {
                final MessageDialog dialog = new MessageDialog(mActivity);
                dialog.setTitle(getDefaultString(mActivity, R.string.str_camera_resolution));
                dialog.setMainText(getDefaultString(mActivity, R.string.str_rebooting_the_dashcam_to_apply_change));
                dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, getDefaultString(mActivity, R.string.btn_confirm));
                dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility( View.GONE );
                dialog.setCancelable(false);
                dialog.setListener(new DialogBase.DialogListener() {
                    @Override
                    public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex btn)
                    {
                        if (btn == DialogBase.ButtonIndex.BUTTON_1)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    byte [] setting_byte = new BigInteger(hex , 16).toByteArray();
                                    mSetting.updateString(setting_byte);
                                    applyConfigAndSystemReset();
                                }
                            });
                        }
                        return true;
                    }
                });
                dialog.show();
            }
        });
        }

    }

    /**
     * Button 1 is cancel and calls response_user_noti_cancel with the index. Button 2 carries
     * positiveId's text and calls response_user_noti_ok with the index and value.
     */
    private void showConfirmDialog(String title, String msg, final String index, final String value, @StringRes int positiveId, Runnable runnable) {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(title);
        dialog.setMainText(msg);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, getDefaultString(mActivity, R.string.btn_cancel));
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, getDefaultString(mActivity, positiveId));
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex btn)
            {
                if (btn == DialogBase.ButtonIndex.BUTTON_1) {
                    WebResponseUserNoti(index, "0", false);
                } else if (btn == DialogBase.ButtonIndex.BUTTON_2) {
                    WebResponseUserNoti(index, value, true);
                }
                return true;
            }
        });
        dialog.show();
    }

    @SuppressLint("JavascriptInterface")
    private void setupWebView()
    {
        // The asset is read only to confirm it exists and can be read; the page itself is loaded
        // from its file URL. A null result shows a "no html" toast and loads nothing.
        String indexHtml = loadIndexHtml();
        if(null != indexHtml)
        {
            // JavaScript must be on and the bridge registered before loadUrl, so that
            // window.Dashcam exists when the page calls doc_load_complete.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new AndroidBridge(), "Dashcam");
            webView.loadUrl("file:///android_asset/index.html");

            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    // disableDeathOnFileUriExposure is not public API, so it is found by
                    // reflection. On failure the trace is printed and setup carries on.
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Util.showToast(DashcamApplication.getContext(),"no html");
        }
    }

    /**
     * Returns the asset's lines joined without line breaks, or null if opening or reading throws
     * IOException.
     */
    private String loadIndexHtml()
    {
        String ret = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            InputStream in = getActivity().getAssets().open("index.html");
            if( in != null )
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String inStr = "";
                while(true)
                {
                    inStr = reader.readLine();
                    if( null == inStr )
                    {
                        break;
                    }
                    sb.append(inStr);
                }
                ret = sb.toString();
            }
        }
        catch ( IOException ex )
        {
            ex.printStackTrace();
        }
        return ret;
    }

    /*
        셋팅 디폴트값으로 초기화
     */
    public void WebReset()
    {
        startReset();
    }

    /*
        현재 셋팅 값을 웹 페이지에 전달
     */
    public void WebSetCfg()
    {
        // The settings string is placed between single quotes in the script, so it must contain no
        // single quote or line break to stay a valid JavaScript string.
        String setting_cfg = setting.toString();
        webView.loadUrl("javascript:set_cfg('" + setting_cfg + "')");
    }

    /*
        지원하는 언어 리스트와 현재 셋팅의 언어를 웹 페이지에 전달
     */
    public void WebSetLanguage() {
        // With no cached status, the status is requested first and the same steps run in its
        // callback; otherwise they run at once.
        connection = AmbaConnection.getInstance();
        systemStatus = connection.getCachedSystemStatus();
        if (null == systemStatus) {
            connection.updateSystemStatus(new AmbaResultListener() {
                @Override
                public void onResult(boolean success) {
                    systemStatus = connection.getCachedSystemStatus();
                    // A failed update leaves nothing cached, and the page gets no language.
                    if (null == systemStatus) {
                        return;
                    }
                    if (!systemStatus.param_lang.isEmpty()) {
                        webView.loadUrl("javascript:setParamLanguage('" + systemStatus.param_lang + "')");
                    } else {
                        // When the camera gives no parameter list, the page gets a one-entry JSON
                        // array holding "en".
                        webView.loadUrl("javascript:setParamLanguage('[\"en\" ]')");
                    }
                    int curLanguagePos = setting.get_cur_language();
                    // The setting's language index picks a code from the camera's list; an index
                    // outside that list throws ArrayIndexOutOfBoundsException. For example, index
                    // 1 with languages {"ko","en"} sends setLanguage('en').
                    String language = systemStatus.languages[curLanguagePos];

                    webView.loadUrl("javascript:setLanguage('" + language + "')");
                }
            });
        } else {
            if (!systemStatus.param_lang.isEmpty()) {
                webView.loadUrl("javascript:setParamLanguage('" + systemStatus.param_lang + "')");
            } else {
                webView.loadUrl("javascript:setParamLanguage('[\"en\" ]')");
            }

            int curLanguagePos = setting.get_cur_language();
            // Same lookup as in the callback path. With index 0 and languages {"ko","en"}, the
            // page gets setLanguage('ko').
            String language = systemStatus.languages[curLanguagePos];
            webView.loadUrl("javascript:setLanguage('" + language + "')");
        }
    }

    public void WebGetCfg() {
        // Only calls the page's get_cfg function; nothing is read back here.
        webView.loadUrl("javascript:get_cfg()");
    }

    public void WebSetContainer() {
        // Tells the page it runs inside the Android container.
        webView.loadUrl("javascript:set_container('android')");
    }

    public void WebBack()
    {
        Logger.i("SETTING WEB", "WebBack()");
        // Sends the same script as WebGenerateSetting(true).
        webView.loadUrl("javascript:generateSetting(1)");
    }

    public void WebClose()
    {
        Logger.i("SETTING WEB", "WebClose()");
        // Sent only from onWebSettingBackPressed while bListPage is set, so the page can leave its
        // current view.
        webView.loadUrl("javascript:close()");
    }

    public void WebGenerateSetting(boolean isOn)
    {
        if(isOn)
        {
            webView.loadUrl("javascript:generateSetting(1)");
        }
        else
        {
            webView.loadUrl("javascript:generateSetting(0)");
        }
    }

    public void WebResponseUserNoti(String notiIndex, String notiValue, Boolean isOk)
    {
        if(isOk)
        {
            // The Java "\\t" puts a backslash-t into the script, which JavaScript reads as a tab:
            // index "3" and value "1" give response_user_noti_ok("3\t1").
            String script = "javascript:response_user_noti_ok(\""+notiIndex+"\\t"+notiValue+"\")";
            Logger.i("SETTING WEB", script);
            webView.loadUrl(script);
        }
        else
        {
            // The index is not quoted here, so the page receives it as a JavaScript expression
            // rather than a string.
            webView.loadUrl("javascript:response_user_noti_cancel("+notiIndex+")");
        }

    }

    public String getDefaultString(Context context, @StringRes int res)
    {
        // With no context this returns an empty string. With no setting or no cached system status
        // yet it returns the text in the app's current locale.
        if (context == null)
        {
            return "";
        }

        // Used as is whenever a camera language cannot be chosen yet.
        String defaultString = context.getResources().getString(res);

        if(null == setting || null == AmbaConnection.getInstance().getCachedSystemStatus())
        {
            return defaultString;
        }

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        // Codes not matched below keep the phone's default locale. For example, "fr-CA" maps to
        // Locale.FRENCH and "zh-Hant-TW" to Locale.TRADITIONAL_CHINESE.
        Locale langSys = Locale.getDefault();

        // The same index into the camera's languages list as WebSetLanguage uses, so the dialogs
        // match the page's language.
        int curLanguagePos = setting.get_cur_language();
        connection = AmbaConnection.getInstance();
        // The camera's language code, not the phone's, picks the locale.
        String language = connection.getCachedSystemStatus().languages[curLanguagePos];

        if (language.equals("ko"))
        {
            langSys = Locale.KOREA;
        }
        else if (language.equals("en") || language.equals("en-GB"))
        {
            langSys = Locale.ENGLISH;
        }
        else if (language.equals("es"))
        {
            langSys = new Locale("es");
        }
        else if (language.equals("pt"))
        {
            langSys = new Locale("pt");
        }
        else if (language.equals("fr") || language.equals("fr-CA"))
        {
            langSys = Locale.FRENCH;
        }
        else if (language.equals("de"))
        {
            langSys = Locale.GERMAN;
        }
        else if (language.equals("it"))
        {
            langSys = Locale.ITALIAN;
        }
        else if (language.equals("ru"))
        {
            langSys = new Locale("ru");
        }
        else if (language.equals("zh-Hans"))
        {
            langSys = Locale.SIMPLIFIED_CHINESE;
        }
        else if (language.equals("zh-Hant-HK") || language.equals("zh-Hant-TW"))
        {
            langSys = Locale.TRADITIONAL_CHINESE;
        }
        else if (language.equals("th"))
        {
            langSys = new Locale("th");
        }
        else if (language.equals("ja"))
        {
            langSys = Locale.JAPAN;
        }

        // API 24 and up take a LocaleList and API 17 to 23 use setLocale. Below API 17
        // createConfigurationContext is unavailable, so the default text is returned.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            config.setLocales(new LocaleList(langSys));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            config.setLocale(langSys);
        }
        else
        {
            return defaultString;
        }

        // Only this new context is localized; the activity's own configuration stays unchanged.
        Context localizedContext = context.createConfigurationContext(config);
        defaultString = localizedContext.getString(res);

        return defaultString;
    }

    @Override
    public void onAmbaStateChanged()
    {
        // On disconnect, any progress indicator is hidden and the fragment pops itself off the
        // back stack.
        super.onAmbaStateChanged();
        connection = AmbaConnection.getInstance();

        if (connection.getConnectionState() == Enums.AmbaConnectionState.NotConnected) {
            hideFullProgress();
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_web_setting, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        // setting must be set before the page loads, because doc_load_complete reads it for
        // set_cfg and for the language index.
        setting = getSetting();
        setupWebView();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leaves at once if the camera connection is down when the fragment resumes.
        connection = AmbaConnection.getInstance();

        if (connection.getConnectionState() == Enums.AmbaConnectionState.NotConnected) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Back sits on the left and refresh on the far right; the middle button is hidden.
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.REFRESH);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setTitle(getDefaultString(mActivity, R.string.menu_blackbox_setting));
        mTitlebar.setListener(new TitleBarFrag.TitlebarListener() {
            @Override
            public void onButton(TitleBarFrag.ButtonIndex btnIndex, TitleBarFrag.ButtonType btnType) {
                Logger.i("SETTING WEB", "mTitlebarListener onButton()");
                // Back goes through onWebSettingBackPressed, so a view inside the page closes
                // before the fragment itself is left.
                if (btnIndex == TitleBarFrag.ButtonIndex.LEFT && btnType == TitleBarFrag.ButtonType.BACK) {
                    Logger.i("SETTING WEB", "mTitlebarListener onButton(): " + bListPage);
                    onWebSettingBackPressed();
                }
                if (btnIndex == TitleBarFrag.ButtonIndex.RIGHT_RIGHT && btnType == TitleBarFrag.ButtonType.REFRESH) {
                    MessageDialog dialog = new MessageDialog(mActivity);
                    dialog.setTitle(getDefaultString(mActivity, R.string.common_reset_setting));
                    dialog.setMainText(getDefaultString(mActivity, R.string.msg_config_reset_confirm));
                    dialog.setSubCenterText(getDefaultString(mActivity, R.string.msg_config_reset_confirm_2));
                    dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, getDefaultString(mActivity, R.string.btn_cancel));
                    dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, getDefaultString(mActivity, R.string.btn_confirm));
                    dialog.setListener(new DialogBase.DialogListener() {
                        @Override
                        public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex btn) {
                            // Only the confirm button resets. Setting bListPage makes the next
                            // back send close() to the page instead of leaving the fragment.
                            if (btn == DialogBase.ButtonIndex.BUTTON_2) {
                                WebReset();
                                bListPage = true;
                            }
                            return true;
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    public void onWebSettingBackPressed() {
        // The first back after a list view closes that view in the page. Otherwise the fragment
        // pops, swallowing any exception, and nothing happens once the fragment is detached.
        if (bListPage) {
            WebClose();
            bListPage = false;
        }
        else if (getActivity() != null) {
            try {
                mActivity.getSupportFragmentManager().popBackStack();
            }
            catch ( Exception ex ) {

            }
        }
    }

    /**
     * Adas reset 을 요청한다<br>
     */
    public void requestAdasReset() {
        // The result is only logged; the page is not told of success or failure.
        Logger.d(TAG, "Adas Reset.");
        connection = AmbaConnection.getInstance();
        connection.resetAdas(new AmbaResultListener() {
            @Override
            public void onResult(boolean ret) {
                Logger.d(TAG, "(onResult) Adas Reset.");
            }
        });
    }

    /**
     * 시스템 카메라 시간 동기화<br/>
     */
    private void syncCameraTime() {
        showFullProgress();
        // Uses the GMT offset from the connection's own setting, not this fragment's copy. The
        // progress indicator hides on both success and failure.
        connection.syncTime(connection.getSetting().get_gmt_offset(), new AmbaResultListener() {
            @Override
            public void onResult(boolean ret) {
                hideFullProgress();
            }
        });
    }

    /**
     * 메모리 포맷을 요청한다<br>
     */
    public void requestFormat() {
        Logger.d(TAG, "Format request.");
        // Both buttons of the progress dialog are hidden, so it closes only when formatMemoryCard
        // reports back, which also shows a completed or failed toast.
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setTitle(getDefaultString(mActivity, R.string.pref_name_memory_format));
        progressDialog.setMainText(getDefaultString(mActivity, R.string.msg_formatting_warning));
        progressDialog.setBottomText(getDefaultString(mActivity, R.string.please_wait_for_a_moment));
        progressDialog.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);
        progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        progressDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        progressDialog.show();

        connection = AmbaConnection.getInstance();
        connection.formatMemoryCard(new AmbaResultListener() {
            @Override
            public void onResult(boolean ret) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Util.showToast(mActivity, getDefaultString(mActivity, ret ? R.string.msg_format_completed : R.string.msg_format_failed));
            }
        });
    }

    /**
     * <p>
     * 셋팅 값을 디폴트로 변경한다
     * </p>
     */
    protected void startReset() {
        // The page gets the newly taken settings and generateSetting(1) whether or not the reset
        // succeeded; only the toast text differs.
        showFullProgress();
        connection = AmbaConnection.getInstance();
        connection.resetSetting(new AmbaResultListener() {
            @Override
            public void onResult(boolean ret) {
                hideFullProgress();
                // The working copy is taken anew from the connection after the reset, so the page
                // receives the reset values and leaving does not save the old copy back.
                mSetting = null;
                connection = AmbaConnection.getInstance();
                setting = getSetting();
                WebSetCfg();
                webView.loadUrl("javascript:generateSetting(1)");

                Util.showToast(mActivity, getDefaultString(mActivity, ret ? R.string.msg_reset_completed : R.string.msg_reset_failed));
            }
        });

    }

}
