/*
 * Firmware menu screen with two arrow rows. One row pushes the download screen onto the activity's
 * fragment stack, and the other asks FirmwareManager to offer an upgrade right away. Row ids map
 * to actions in onItemSelected.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.res.Resources;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.firmware.FirmwareManager;
import com.jaltato.thinkwarecloud.util.Logger;

public class FirmwareFrag extends PrefBaseFrag {
    private static final String logTag = FirmwareFrag.class.getSimpleName();
    private static final int DOWNLOAD_ITEM = 1;
    private static final int UPGRADE_ITEM = 2;

    @Override
    protected void setListItems() {
        Resources r = getActivity().getResources();
        PrefListItem item;
        item = PrefListItem.newArrow(DOWNLOAD_ITEM, r.getString(R.string.firmware_download));
        mListAdapter.add(item);
        item = PrefListItem.newArrow(UPGRADE_ITEM, r.getString(R.string.firmware_upgrade));
        mListAdapter.add(item);
    }

    @Override
    protected void onItemSelected(int id) {
        // The cast means this screen works only inside MainActivity. Ids that match neither row
        // are just logged.
        MainActivity activity = (MainActivity) getActivity();
        switch (id) {
            case DOWNLOAD_ITEM:
                activity.stackFragment(new FirmwareDownloadFrag());
                break;

            case UPGRADE_ITEM:
                FirmwareManager firmwareManager = FirmwareManager.getInstance();
                firmwareManager.askUpgrade(activity, false);
                break;
            default:
                Logger.v(logTag, "Unhandled Item Selected: "+id);
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        mTitlebar.setTitle(R.string.menu_firmware);
        // Only the back button is shown, and it uses the shared title listener from the parent
        // class.
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.setListener(mCommonTitleListener);
    }
}
