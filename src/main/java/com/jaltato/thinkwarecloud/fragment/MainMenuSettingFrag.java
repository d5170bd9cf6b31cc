/*
 * Builds the app's settings menu: a clickable account header followed by rows for push alarms,
 * customer support, app info and terms. Login state is judged each time by whether RuntimeEnv
 * holds a non-empty session id. That state decides what the header shows in onResume, what a
 * header tap opens in onClick, and whether the push alarm row opens its screen or starts a web
 * login. onCreate caches RuntimeEnv and the connected model, and setListItems uses that model to
 * hide the customer support row for two models.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.WebLogin;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.util.Logger;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

public class MainMenuSettingFrag extends PrefBaseFrag implements View.OnClickListener {

    private static final String logTag = "MainMenuSettingFrag";

    // fixed item IDs.
    private static final int ITEM_BLACKBOX_SETTING = 1;
    private static final int ITEM_BLACKBOX_SETTING_ALT = 1;
    private static final int ITEM_BLACKBOX_INFO = 2;
    private static final int ITEM_RESERVED_3 = 3;
    private static final int ITEM_PUSH_ALARM = 4;
    private static final int ITEM_CUSTOMER_SUPPORT = 5;
    private static final int ITEM_APP_INFO = 6;
    private static final int ITEM_TERMS = 7;

    private PrefListItem pushAlarmItem;
    private PrefListItem customerSupportItem;
    private PrefListItem appInfoItem;
    private PrefListItem termsItem;

    private boolean loggedIn = false;

    private AmbaConnection ambaConnection = null;
    private Enums.AmbaModel ambaModel = null;
    private RuntimeEnv runtimeEnv;
    private TextView headerTitleView;
    private TextView headerSubtitleView;

    /**
     * Inflated with no parent because it is added as a list header. The fragment is its click
     * listener, so a header tap goes to onClick, and the two text views are kept for updateHeader.
     */
    private View createHeaderView() {
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.list_item_header, null, false);
        headerTitleView = (TextView) headerView.findViewById(R.id.list_item_header_title);
        headerSubtitleView = (TextView) headerView.findViewById(R.id.list_item_header_subtitle);
        headerView.setOnClickListener(this);
        mActivity.applyTypefaceRecursive((ViewGroup) headerView);
        return headerView;
    }

    /**
     * Empty or null strings are ignored, leaving the previous text. The null checks let this run
     * harmlessly before createHeaderView has set the views.
     */
    private void updateHeader(String title, String subtitle) {
        if (headerTitleView != null && (!TextUtils.isEmpty(title))) {
            headerTitleView.setText(title);
        }
        if (headerSubtitleView != null && (!TextUtils.isEmpty(subtitle))) {
            headerSubtitleView.setText(subtitle);
        }
    }

    @Override
    public void onClick(View v) {
        String sessionKey;
        Logger.d(logTag, "UserInfo click");

        // Logged in means a non-empty session id. With one, the account management screen is
        // pushed; without one, the settings menu is recorded on the activity before WebLogin
        // starts.
        loggedIn = true;
        sessionKey = RuntimeEnv.getInstance(getActivity()).getSessionId();
        if (TextUtils.isEmpty(sessionKey)) {
            loggedIn = false;
        }

        if (loggedIn) {
            ManageAccountFrag f = new ManageAccountFrag();
            this.mActivity.stackFragment(f);
        } else {
            mActivity.setMainMenu(mActivity.getMainMenuSetting());
            WebLogin.getInstance().login(this.mActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model id is read once here, so setListItems sees the model known when the fragment
        // was created.
        runtimeEnv = RuntimeEnv.getInstance(mActivity);
        ambaConnection = AmbaConnection.getInstance();
        ambaModel = ambaConnection.getModelId();
    }

    @Override
    protected void onItemSelected(int id) {
        String sessionKey;
        Logger.d(logTag, "onItemSelected(" + id + ")");

        MachLinkFragment f = null;
        if (id == ITEM_BLACKBOX_SETTING) {
            f = new BlackboxSettingFrag();
        } else if (id == ITEM_BLACKBOX_INFO) {
            f = new BlackboxInfoFrag();
        } else if (id == ITEM_PUSH_ALARM) {
            // Push alarms need a session: without one the web login starts and f stays null, so no
            // fragment is pushed.
            sessionKey = RuntimeEnv.getInstance(getActivity()).getSessionId();
            if (TextUtils.isEmpty(sessionKey)) {
                mActivity.setMainMenu(mActivity.getMainMenuSetting());
                WebLogin.getInstance().login(mActivity);
            } else {
                f = new PushAlarmFrag();
            }
        } else if (id == ITEM_CUSTOMER_SUPPORT) {
            f = new CustomerSupportFrag();
        } else if (id == ITEM_APP_INFO) {
            f = new AppInfoFrag();
        } else if (id == ITEM_TERMS) {
            f = new TermsFrag();
        }

        // Ids without a branch leave f null and push nothing.
        if (f != null) {
            mActivity.stackFragment(f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mSetting = null;

        mTitlebar.setTitle(R.string.label_more_tap_title);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(true);
        mTitlebar.setListener(mCommonTitleListener);

        String primary, secondary;
        // With a session id, the header shows the stored email over the manage-account label. With
        // none, it shows the empty-account label over the login label.
        if (!TextUtils.isEmpty(runtimeEnv.getSessionId())) {
            primary = SecurityKeyGenerator.getInstance(mActivity).getEmail();
            secondary = getResources().getString(R.string.common_manage_account);
        } else {
            primary = getResources().getString(R.string.common_empty_account);
            secondary = getResources().getString(R.string.common_login);
        }
        updateHeader(primary, secondary);
    }

    @Override
    protected void setListItems() {

        Resources r = this.getActivity().getResources();
        String sessionKey;

        loggedIn = true;
        sessionKey = runtimeEnv.getSessionId();
        if (TextUtils.isEmpty(sessionKey)) {
            loggedIn = false;
        }

        isConnected();

        // Adds the account header above the rows; onResume fills in its text later through
        // updateHeader.
        mPrefList.addHeaderView(createHeaderView());

        pushAlarmItem = PrefListItem.newArrow(ITEM_PUSH_ALARM, r.getString(R.string.menu_push_alram_setting));
        mListAdapter.add(pushAlarmItem);


        // F200 and F800PRO models get no customer support row. If ambaModel is null, both
        // comparisons are true and the row is shown.
        if (ambaModel != Enums.AmbaModel.DVR_F200 && ambaModel != Enums.AmbaModel.DVR_F800PRO) {
            customerSupportItem = PrefListItem.newArrow(ITEM_CUSTOMER_SUPPORT, r.getString(R.string.menu_customer_support));
            mListAdapter.add(customerSupportItem);
        }

        appInfoItem = PrefListItem.newArrow(ITEM_APP_INFO, r.getString(R.string.menu_app_info));
        mListAdapter.add(appInfoItem);

        termsItem = PrefListItem.newArrow(ITEM_TERMS, r.getString(R.string.str_terms));
        mListAdapter.add(termsItem);
    }

}
