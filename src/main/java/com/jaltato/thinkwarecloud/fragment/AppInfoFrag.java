/*
 * Builds a settings list with three rows: the installed app version, read from the package
 * manager, a spacer row, and an arrow row that opens TermsActivity for the open-source license. It
 * also acts as a content-list listener. A successful VersionWorker result writes the first
 * reported version into the row with the latest-version id, if the adapter holds one; any other
 * result code shows a network-error toast with the code. Network-block, network-failure and
 * parsing callbacks show the same toast, while list failure and session expiry are only logged.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.TermsActivity;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.entry.HeaderEntry;
import com.jaltato.thinkwarecloud.network.entry.VersionEntry;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.VersionWorker;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;

/**
 * Settings list showing the installed app version and an entry for the open-source license screen.
 * It also receives version-list results, though the list holds no row for a reported version.
 */
public class AppInfoFrag extends PrefBaseFrag implements IContentListListener {
    private static final String TAG = "AppInfoFrag";

    /**
     * Row ids given to the list items and passed back to onItemSelected and getItemById, so each
     * row needs its own id; ITEM_ID_EMPTY is public while the other three are private.
     */
    public static final int ITEM_ID_EMPTY = 3;
    private static final int ITEM_ID_CURRENT_VERSION = 1;
    private static final int ITEM_ID_LATEST_VERSION = 2;
    private static final int ITEM_ID_OPEN_SOURCE_LICENSE = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onItemSelected(int id) {
        // Only the license row reacts to a tap; taps on the version and spacer rows are ignored.
        if (id == ITEM_ID_OPEN_SOURCE_LICENSE) {
            Intent intent = new Intent(getActivity(), TermsActivity.class);
            // TermsActivity receives its screen title and URL as extras under these two keys.
            intent.putExtra("intent_key_title", getActivity().getString(R.string.open_source_license));
            intent.putExtra("intent_key_url", "");
            startActivity(intent);
        }
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onListCompleted(" + worker + ", " + request + ")");

        // Only VersionWorker results are handled; results from other workers are only logged
        // above.
        if (worker instanceof VersionWorker) {
            VersionWorker versionWorker = (VersionWorker)worker;

            // The result code comes from the first header entry, and the version from the first
            // body entry.
            HeaderEntry header = versionWorker.getHeaderInfo().get(0);
            String resultCode = header.getValue("resultCd");
            ArrayList<VersionEntry> versions = versionWorker.getBodyInfo();


            // Code "000" counts as success; any other code, null included, takes the toast branch
            // with the code appended, and a null code shows as "[null]".
            if (TextUtils.equals(resultCode, "000")) {

                VersionEntry entry = versions.get(0);
                String version = entry.getValue("version");
				
				PrefListItem item = mListAdapter.getItemById(ITEM_ID_LATEST_VERSION);
                // setListItems adds no latest-version row, and the version is then not shown.
                if (item == null) {
                    return;
                }
                // Uses the same "V." prefix as the current-version row, so a version "2.1.0" is
                // shown as "V.2.1.0".
                item.mSubText = "V." + version;
				mListAdapter.notifyDataSetChanged();
            }
            else {
				Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti)+ " ["+ resultCode + "]");
            }
        }

    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        // A list failure is only logged, unlike the network and parsing callbacks below, which
        // also show a toast.
        Logger.d(TAG, "onListFailed(" + worker + ", " + request + ")");
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onNetworkBlock(" + worker + ", " + request + ")");
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onNetworkFailed(" + worker + ", " + request + ")");
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        Logger.d(TAG, "onParsingException(" + worker + ", " + request + ")");
		Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title bar is set up again on every resume: a back button only, with no badge, and
        // the shared title listener.
        mTitlebar.setTitle(R.string.menu_app_info);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);

        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        // Session expiry is only logged, with no toast or list change.
        Logger.d(TAG, "onSessionExpired(" + worker + ", " + request + ")");
    }

    @Override
    protected void setListItems() {
        // Rows are added in display order: current version, then a spacer, then the license arrow.
        Activity activity = getActivity();
        Resources resources = activity.getResources();

        // Shown only if the package lookup throws; otherwise versionName gets the "V." prefix, so
        // "1.4.2" is shown as "V.1.4.2".
        String appVersion = "V.0.0.0";
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            appVersion = "V." + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }

        PrefListItem item = PrefListItem.newRightText(ITEM_ID_CURRENT_VERSION,
                resources.getString(R.string.common_current_version), appVersion);
        mListAdapter.add(item);

		item = PrefListItem.newEmpty(ITEM_ID_EMPTY);
		// The spacer is the only row marked disabled.
		item.setEnabled(false);
		mListAdapter.add(item);

        item = PrefListItem.newArrow(ITEM_ID_OPEN_SOURCE_LICENSE,
                resources.getString(R.string.open_source_license));
        mListAdapter.add(item);
    }
}
