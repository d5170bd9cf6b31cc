/*
 * Builds the dashcam settings menu as a list of arrow rows and opens the matching sub-screen when
 * a row is picked. Most rows appear only when ModelFunction allows them; the system row is always
 * added. The title bar has back and refresh buttons. Refresh asks for confirmation, then resets
 * the device settings through AmbaConnection, clears mSetting and reports success or failure in a
 * dialog. mSetting is also cleared on every resume.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.common.dialog.DialogBase;
import com.jaltato.thinkwarecloud.common.dialog.MessageDialog;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.fragment.tiger.RecSettingFrag;
import com.jaltato.thinkwarecloud.fragment.tiger.SafeDriveSettingFrag;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;
import com.jaltato.thinkwarecloud.util.Logger;

public class BlackboxSettingFrag extends PrefBaseFrag {
    private static final String TAG = "BlackboxSettingFrag";

    /**
     * Row ids passed to PrefListItem.newArrow in setListItems and matched again in onItemSelected.
     */
    private static final int MENU_MEM_MANAGE = 1;
    private static final int MENU_MEM_MANAGE_ALT = 1;
    private static final int MENU_CAMERA_SETTING = 2;
    private static final int MENU_RECORD_SETTING = 3;
    private static final int MENU_SAFE_DRIVE_SETTING = 4;
    private static final int MENU_SYSTEM_SETTING = 5;

    private PrefListItem memManageItem;
    private PrefListItem cameraSettingItem;
    private PrefListItem recordSettingItem;
    private PrefListItem safeDriveSettingItem;
    private PrefListItem systemSettingItem;


    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
            }
        }
    };

    /**
     * Shows a full-screen progress while the device resets its settings. The result callback hides
     * the progress, discards the cached mSetting and shows a confirm dialog with the completed or
     * failed message.
     */
    private void startReset() {
        showFullProgress();
        AmbaConnection.getInstance().resetSetting(new AmbaResultListener() {
            @Override
            public void onResult(boolean isSuccess) {
                hideFullProgress();
                // Settings cached from before the reset no longer match the device, so they are
                // dropped.
                mSetting = null;
                MessageDialog.makeConfirmDialog(mActivity, R.string.common_reset,
                        isSuccess ? R.string.msg_reset_completed : R.string.msg_reset_failed, null).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onItemSelected(int menuId) {
        Fragment frag = null;

        // The camera and system screens come from ModelFunction, so the model decides which
        // fragment class opens. An id with no case leaves frag null, and nothing is stacked.
        switch(menuId) {
            case MENU_MEM_MANAGE: frag = new ManageMemFrag(); break;
            case MENU_CAMERA_SETTING: frag = ModelFunction.get().createCameraSettingFrag(); break;
            case MENU_RECORD_SETTING: frag = new RecSettingFrag(); break;
            case MENU_SAFE_DRIVE_SETTING: frag = new SafeDriveSettingFrag(); break;
            case MENU_SYSTEM_SETTING: frag = ModelFunction.get().createSystemSettingFrag(); break;
        }

        if (frag != null) {
            mActivity.stackFragment(frag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume as well as after a reset.
        mSetting = null;
        TitleBarFrag title = mTitlebar;

        // Enables the RIGHT_RIGHT title button again each time the screen resumes.
        title.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        TitleBarFrag title = mTitlebar;
        title.setTitle(R.string.menu_blackbox_setting);

        title.showBadgeButton(false);
        // Back on the left, middle slot hidden, refresh on the right.
        title.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN,
                TitleBarFrag.ButtonType.REFRESH);
        title.setListener(new TitleBarFrag.TitlebarListener() {
            @Override
            public void onButton(TitleBarFrag.ButtonIndex index, TitleBarFrag.ButtonType type) {
                Logger.d(TAG, "Button clicked : " + type);

                // Refresh opens a two-button confirmation. BUTTON_1 cancels and BUTTON_2 runs
                // startReset. The listener returns true for either button.
                if (type == TitleBarFrag.ButtonType.REFRESH) {
                    MessageDialog msg = new MessageDialog(mActivity);
                    msg.setTitle(R.string.common_reset);
                    msg.setMainText(R.string.msg_config_reset_confirm);
                    msg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
                    msg.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.common_reset);

                    msg.setListener(new DialogBase.DialogListener() {
                        @Override
                        public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex index) {
                            if (index == DialogBase.ButtonIndex.BUTTON_1) {
                                // do nothing
                            } else if (index == DialogBase.ButtonIndex.BUTTON_2) {
                                startReset();
                            }
                            return true;
                        }
                    });
                    msg.show();
                } else if (type == TitleBarFrag.ButtonType.BACK) {
                    // Back pops the activity's fragment back stack. Any exception from the pop is
                    // swallowed, which leaves the screen as it is.
                    FragmentActivity activity = mActivity;
                    if (activity != null) {
                        try {
                            activity.getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            // Nothing
                        }
                    }
                } else {
                    // Other button types go to the shared title listener.
                    mCommonTitleListener.onButton(index, type);
                }
            }
        });
    }

    @Override
    protected void setListItems() {
        // Needs an attached activity, because getActivity() is dereferenced directly.
        Resources res = getActivity().getResources();

        ModelFunction mf = ModelFunction.get();
        // The memory row uses the same camera flag as the camera row, so both rows appear or
        // neither does.
        if (mf.showsSettingMenuCamera()) {
            memManageItem = PrefListItem.newArrow(
                    MENU_MEM_MANAGE, res.getString(R.string.menu_mem_mamage));
            mListAdapter.add(memManageItem);
        }

        if (mf.showsSettingMenuCamera()) {
            cameraSettingItem = PrefListItem
                    .newArrow(MENU_CAMERA_SETTING, res.getString(R.string.pref_name_camera_setting));
            mListAdapter.add(cameraSettingItem);
        }

        if (mf.showsSettingMenuRecord()) {
            recordSettingItem = PrefListItem.newArrow(
                    MENU_RECORD_SETTING, res.getString(R.string.pref_name_record_setting));
            mListAdapter.add(recordSettingItem);
        }

        if (mf.showsSettingMenuSafeDriving()) {
            safeDriveSettingItem = PrefListItem.newArrow(
                    MENU_SAFE_DRIVE_SETTING, res.getString(R.string.pref_name_safedrive_setting));
            mListAdapter.add(safeDriveSettingItem);
        }

        // Added unconditionally, so the system row is always present and always last.
        systemSettingItem = PrefListItem
                .newArrow(MENU_SYSTEM_SETTING, res.getString(R.string.pref_name_system_setting));
        mListAdapter.add(systemSettingItem);

    }

}
