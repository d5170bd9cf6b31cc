package com.jaltato.thinkwarecloud.fragment;

import android.content.res.Resources;
import android.os.Bundle;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.data.PrefListItem;

/**
 * The cloud menu of one registered dashcam, opened from its page on the cloud tab. Arguments:
 * "uuid", "nickname" (the title) and "model" (absent when opened from a notification). The
 * rows open the dashcam's cloud videos and its service usage, which get "uuid" and "model".
 */
public class MapSettingFrag extends PrefBaseFrag {
    private static final int ITEM_CLOUD_VIDEO = 1;
    private static final int ITEM_SERVICE_USAGE = 2;

    private String uuid;
    private String nickname;
    private String model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            uuid = args.getString("uuid");
            nickname = args.getString("nickname");
            model = args.getString("model");
        }
    }

    @Override
    protected void setListItems() {
        Resources r = getActivity().getResources();
        mListAdapter.add(PrefListItem.newArrow(ITEM_CLOUD_VIDEO, r.getString(R.string.str_cloud_video)));
        mListAdapter.add(PrefListItem.newArrow(ITEM_SERVICE_USAGE, r.getString(R.string.str_service_usage_info)));
    }

    @Override
    protected void onItemSelected(int id) {
        MachLinkFragment fragment;
        switch (id) {
            case ITEM_CLOUD_VIDEO:
                fragment = new CloudVideoFrag();
                break;
            case ITEM_SERVICE_USAGE:
                fragment = new ServiceUsageInformationFrag();
                break;
            default:
                return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("model", model);
        fragment.setArguments(bundle);
        mActivity.stackFragment(fragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (nickname != null) {
            mTitlebar.setTitle(nickname);
        } else {
            mTitlebar.setTitle(R.string.str_cloud_video);
        }
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.setListener(mCommonTitleListener);
    }
}
