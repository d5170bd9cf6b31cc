package com.jaltato.thinkwarecloud.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.activity.NotificationActivity;
import com.jaltato.thinkwarecloud.activity.WebLogin;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaConnectionListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;

/**
 * Base of the main screen's pages. It holds the main activity and its title bar, shows the full
 * progress, and while the page is in front passes the dashcam connection's events on, on the main
 * thread: every state change to onAmbaStateChanged, and a change into a connected state also to
 * onConnection.
 */
public class MachLinkFragment extends Fragment implements AmbaConnectionListener {

    /** createFragment ids of the main screen's three tabs. */
    private static final int FRAGMENT_ID_CONNECT = 19;
    private static final int FRAGMENT_ID_LIVE = 20;
    private static final int FRAGMENT_ID_SETTING = 21;

    protected MainActivity mActivity;
    protected TitleBarFrag mTitlebar;

    /** BACK leaves the page; ALARM opens the notifications (sign-in first without a session). */
    protected TitleBarFrag.TitlebarListener mCommonTitleListener = new TitleBarFrag.TitlebarListener() {
        @Override
        public void onButton(TitleBarFrag.ButtonIndex index, TitleBarFrag.ButtonType type) {
            if (mActivity == null) {
                return;
            }
            if (type == TitleBarFrag.ButtonType.BACK) {
                mActivity.getSupportFragmentManager().popBackStack();
            } else if (type == TitleBarFrag.ButtonType.ALARM) {
                if (TextUtils.isEmpty(RuntimeEnv.getInstance(DashcamApplication.getContext()).getSessionId())) {
                    WebLogin.getInstance().login(mActivity);
                } else {
                    mActivity.startActivityForResult(new Intent(mActivity, NotificationActivity.class), MainActivity.REQUEST_CODE_NOTIFICATION);
                }
            }
        }
    };

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean wasConnected;

    private final AmbaConnectionListener connectionListener = new AmbaConnectionListener() {
        @Override
        public void onAmbaStateChanged() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    boolean connected = isConnected();
                    MachLinkFragment.this.onAmbaStateChanged();
                    if (connected && !wasConnected) {
                        onConnection();
                    }
                    wasConnected = connected;
                }
            });
        }

        @Override
        public void onGeneralNotification(final Enums.AmbaNotification notification) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        MachLinkFragment.this.onGeneralNotification(notification);
                    }
                }
            });
        }
    };

    /** The page of a main-screen tab: 19 dashcam, 20 cloud, 21 settings; null for other ids. */
    public static MachLinkFragment createFragment(int id) {
        switch (id) {
            case FRAGMENT_ID_CONNECT:
                return new BlackboxConnectFrag();
            case FRAGMENT_ID_LIVE:
                return new MainMenuLiveFrag();
            case FRAGMENT_ID_SETTING:
                return new MainMenuSettingFrag();
            default:
                return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
            mTitlebar = mActivity.getTitlebar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        wasConnected = isConnected();
        AmbaConnection.getInstance().addListener(connectionListener);
    }

    @Override
    public void onPause() {
        AmbaConnection.getInstance().removeListener(connectionListener);
        super.onPause();
    }

    public void showFullProgress() {
        if (mActivity != null) {
            mActivity.showFullProgress();
        }
    }

    public void hideFullProgress() {
        if (mActivity != null) {
            mActivity.hideFullProgress();
        }
    }

    /** Leaves every stacked page and shows the cloud tab. */
    public void goBackToMainCloudTab() {
        if (mActivity == null) {
            return;
        }
        mActivity.setMenuButtonStatus(mActivity.getMainMenuLive());
        mActivity.switchToFragment(FRAGMENT_ID_LIVE);
    }

    /** Whether the dashcam is connected, over its Wi-Fi or through the phone's hotspot. */
    protected boolean isConnected() {
        Enums.AmbaConnectionState state = AmbaConnection.getInstance().getConnectionState();
        return state == Enums.AmbaConnectionState.Connected || state == Enums.AmbaConnectionState.ClientConnected;
    }

    /** The connection state changed while this page is in front. */
    @Override
    public void onAmbaStateChanged() {
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification notification) {
    }

    /** The dashcam became connected while this page is in front. */
    public void onConnection() {
    }
}
