/*
 * Offers a settings menu with two entries, hotspot setting and Wi-Fi setting, and each entry
 * stacks its own fragment when selected. The fragment pops itself off the back stack whenever the
 * device connection reads NotConnected, both when a state change is reported and when it resumes.
 * The hotspot entry is added disabled while the state is ClientConnected.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.content.res.Resources;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.util.Logger;

public class ConnectionSettingFrag extends PrefBaseFrag {

    /**
     * Item ids given to PrefListItem in setListItems and matched again in onItemSelected; the two
     * places must stay in step.
     */
    private static final int ITEM_HOTSPOT_SETTING = 1;
    private static final int ITEM_WIFI_SETTING = 2;

    private static final String TAG = ConnectionSettingFrag.class.getSimpleName();

    public ConnectionSettingFrag() {
        super();
    }

    @Override
    public void onAmbaStateChanged() {
        super.onAmbaStateChanged();
        AmbaConnection conn = AmbaConnection.getInstance();
        Enums.AmbaConnectionState s = conn.getConnectionState();
        // Popping the back stack on disconnect closes this screen, so it is not left open without
        // a device connection.
        if (s.equals(Enums.AmbaConnectionState.NotConnected)) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onItemSelected(int item) {
        switch (item) {
            case ITEM_HOTSPOT_SETTING:
                mActivity.stackFragment(new HotspotSettingFrag());
                break;
            case ITEM_WIFI_SETTING:
                mActivity.stackFragment(new WifiSettingFrag());
                break;
            default:
                Logger.v(TAG, "Unhandled Item Selected: " + item);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AmbaConnection conn = AmbaConnection.getInstance();
        Enums.AmbaConnectionState s = conn.getConnectionState();
        // Repeats the check on resume so that a connection lost while the screen was in the
        // background also closes it.
        if (s.equals(Enums.AmbaConnectionState.NotConnected)) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mTitlebar.setTitle(R.string.str_connection_setting);
        mTitlebar.setButtons(
                TitleBarFrag.ButtonType.BACK,
                TitleBarFrag.ButtonType.HIDDEN,
                TitleBarFrag.ButtonType.HIDDEN
        );
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    protected void setListItems() {

        Resources res = this.getActivity().getResources();

        AmbaConnection conn = AmbaConnection.getInstance();
        Enums.AmbaConnectionState state = conn.getConnectionState();
        // The state is read once, when the list is built, so the hotspot entry's enabled flag
        // reflects the connection at that moment.
        PrefListItem item;

        // Hotspot setting
        item = PrefListItem.newArrow(ITEM_HOTSPOT_SETTING,
                res.getString(R.string.str_hotspot_setting)
        );
        // Hotspot setting menu is not available when STA mode.
        if (state.equals(Enums.AmbaConnectionState.ClientConnected)) {
            item.setEnabled(false);
        }
        mListAdapter.add(item);

        // Wi-Fi setting
        item = PrefListItem.newArrow(ITEM_WIFI_SETTING,
                res.getString(R.string.menu_wifi_setting));
        mListAdapter.add(item);
    }
}
