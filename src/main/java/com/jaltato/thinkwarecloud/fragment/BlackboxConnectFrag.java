/*
 * Shows the main dashcam menu: a live-view button and rows for recordings, settings, device info
 * and the access-point settings. On each resume it reads the AmbaConnection singleton's state; for
 * Connected or ClientConnected it switches the camera to main mode behind a full-screen progress,
 * enables the controls and sets up the title bar. Each click checks the connection state again
 * before stacking the next screen, and the recordings and settings rows first switch the camera to
 * sub mode. A reported state change detaches and reattaches this fragment so that its view is
 * created and resumed again. The title-bar listener is attached 300 ms after resume and removed on
 * pause.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaConnectionListener;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.player.vlc.LiveViewVLCPlayer;

/**
 * Serves both as the click listener for all five controls and as the connection listener for state
 * changes and notifications.
 */
public class BlackboxConnectFrag extends MachLinkFragment implements android.view.View.OnClickListener, AmbaConnectionListener {
    private static final String TAG = "BlackboxConnectFrag";

    /**
     * Set in onCreateView before initViews runs, because initViews reads its typeface.
     */
    private RuntimeEnv runtimeEnv;

    /**
     * Holds only the delayed title-listener post from onResume; onPause clears it so that a
     * pending post cannot attach the listener after a pause.
     */
    private Handler handler = new Handler();

    private LinearLayout recordListLayout;
    private LinearLayout configLayout;
    private LinearLayout infoLayout;
    private LinearLayout apLayout;
    private Button liveViewButton;

    /**
     * Binds the five controls and sends every click to onClick; it needs runtimeEnv to be set
     * first, which onCreateView does.
     */
    private View initViews(View rootView) {
        liveViewButton = (Button) rootView.findViewById(R.id.blackbox_live_button);
        recordListLayout = (LinearLayout) rootView.findViewById(R.id.blackbox_record_list);
        configLayout = (LinearLayout) rootView.findViewById(R.id.blackbox_config);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.blackbox_info);
        apLayout = (LinearLayout) rootView.findViewById(R.id.blackbox_ap);

        recordListLayout.setOnClickListener(this);
        configLayout.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        apLayout.setOnClickListener(this);
        liveViewButton.setOnClickListener(this);

        // Apply font
        Util.applyTypefaceRecursive((ViewGroup)rootView, runtimeEnv.getTypeface());
        return rootView;
    }

    /**
     * The singleton is assigned in onCreateView; onResume and onClick use it without a null check,
     * so a view must have been created first.
     */
    private AmbaConnection ambaConnection = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_main_menu_blackbox_connect, container, false);

        runtimeEnv = RuntimeEnv.getInstance(mActivity);

        ambaConnection = AmbaConnection.getInstance();

        ambaConnection.getConnectionState();

        return initViews(rootView);
    }

    @Override
    public void onDestroy() {
        hideFullProgress();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        mTitlebar.setListener(null);
        // The listener posted by onResume is posted again on the next resume.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onAmbaStateChanged() {

        Log.d(TAG, "AmbaConnectState = " + AmbaConnection.getInstance().getConnectionState());

        // Recreate the view for the new connection state
        mActivity.getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The state is read once here, and the branches below choose the enabled controls and the
        // title-bar layout.
        Enums.AmbaConnectionState ambaConnectionState = ambaConnection.getConnectionState();

        stateCheck: {
            // Connected switches the camera to main mode behind a full-screen progress, which the
            // callback hides whatever the result.
            if (ambaConnectionState.equals(Enums.AmbaConnectionState.Connected)) {
                showFullProgress();
                ambaConnection.switchToMain(new AmbaResultListener() {

                    @Override
                    public void onResult(boolean result) {

                        hideFullProgress();
                    }
                });
                // Controls are enabled at once, without waiting for switchToMain to answer.
                setButtonsEnabled(true);
                mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
            }
            else {
                // NotConnected disables every control except the record list; ClientConnected does
                // the same mode switch as Connected but keeps the menu button hidden.
                if (ambaConnectionState.equals(Enums.AmbaConnectionState.NotConnected)) {
                    setButtonsEnabled(false);
                }
                else if (ambaConnectionState.equals(Enums.AmbaConnectionState.ClientConnected)) {
                    showFullProgress();
                    ambaConnection.switchToMain(new AmbaResultListener() {

                        @Override
                        public void onResult(boolean result) {
                            hideFullProgress();
                        }
                    });
                    setButtonsEnabled(true);
                }
                else {
                    // Other states leave the buttons as they are
                    break stateCheck;
                }

                // NotConnected and ClientConnected hide all title buttons, while Connected shows
                // the menu button.
                mTitlebar.setButtons(TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
            }

            // Reached only for the three named states; any other state skips the badge and title
            // buttons but still gets the title and the delayed listener below.
            mTitlebar.showBadgeButton(true);
        }
        mTitlebar.setTitle(R.string.label_dashcam_tap_title);

        // Attaches the shared title listener 300 ms after resume; onPause removes both the
        // listener and any post that is still pending.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mTitlebar.setListener(mCommonTitleListener);
            }
        }, 300);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setTargetFragment(null, -1);
    }

    /**
     * Notifications are ignored; only a state change rebuilds this screen.
     */
    @Override
    public void onGeneralNotification(Enums.AmbaNotification notification) {
    }

    /**
     * Builds a notice about the lost Wi-Fi link with a single confirm button, which does not close
     * on a touch outside; its listener returns true for any button.
     */
    protected void showRestrictionDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.common_notice);
        dialog.setMainText(R.string.msg_wifi_disconnected);

        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setListener(new DialogBase.DialogListener() {

            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex button) {
				return true;
			}
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The four menu rows need ClientConnected or Connected, while the live button accepts any
        // state other than NotConnected.
        switch (v.getId()) {
            case R.id.blackbox_record_list: {
                boolean isConnected = ambaConnection.getConnectionState() == Enums.AmbaConnectionState.ClientConnected || ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connected;

                if (isConnected) {
                    // Switches the camera to sub mode first and opens the record list in the
                    // callback, whatever the result.
                    ambaConnection.switchToSub(new AmbaResultListener() {

                        @Override
                        public void onResult(boolean result) {

                            mActivity.stackFragment(new MainMenuRecordListFrag());
                        }
                    });
                } else {
                    // Without a connection the record list opens at once, with no mode switch.
                    mActivity.stackFragment(new MainMenuRecordListFrag());
                }

                break;
            }
            case R.id.blackbox_config: {
                boolean isConnected = ambaConnection.getConnectionState() == Enums.AmbaConnectionState.ClientConnected || ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connected;
                if (isConnected) {
                    // Settings open only once switchToSub answers, and the result value is not
                    // checked.
                    ambaConnection.switchToSub(new AmbaResultListener() {

                        @Override
                        public void onResult(boolean result) {

                            mActivity.stackFragment(new WebSettingFragment());
                        }
                    });
                }

                break;
            }
            case R.id.blackbox_info: {
                boolean isConnected = ambaConnection.getConnectionState() == Enums.AmbaConnectionState.ClientConnected || ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connected;
                if (isConnected) {
                    // Device info and the connection settings open at once, with no mode switch.
                    mActivity.stackFragment(new BlackboxInfoFrag());
                }
                break;
            }
            case R.id.blackbox_ap: {

                boolean connected = ambaConnection.getConnectionState() == Enums.AmbaConnectionState.ClientConnected || ambaConnection.getConnectionState() == Enums.AmbaConnectionState.Connected;
                if (connected) {
                    mActivity.stackFragment(new ConnectionSettingFrag());
                }
                break;
            }
            case R.id.blackbox_live_button: {
                boolean connected = ambaConnection.getConnectionState() != Enums.AmbaConnectionState.NotConnected;
                if (connected) {
                    openLiveView();
                }
                break;
            }
        }
    }

    /**
     * Requests RTSP from the camera and opens the player, with request code 100, only when the
     * request succeeds and the screen is still attached to its activity.
     */
    private void openLiveView() {
        if (ambaConnection != null) {
            ambaConnection.reqRtspOnState(new AmbaResultListener() {
                @Override
                public void onResult(boolean result) {
                    if(result && getActivity() != null){
                        ((MainActivity) getActivity()).openActivity(LiveViewVLCPlayer.class, MainActivity.REQUEST_CODE_LIVE);
                    }
                }
            });
        }
    }

    /**
     * The record-list row is not changed here, so it stays clickable in every state, which matches
     * onClick opening it even when disconnected.
     */
    private void setButtonsEnabled(boolean enabled) {
        liveViewButton.setEnabled(enabled);
        configLayout.setEnabled(enabled);
        infoLayout.setEnabled(enabled);
        apLayout.setEnabled(enabled);
    }
}
