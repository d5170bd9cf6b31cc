/*
 * Shows the current nickname from the arguments in an edit field. On save it sends the trimmed
 * name to the cloud behind a full-screen progress. The reply arrives through the
 * IContentListListener callbacks, and each of them hides the progress. A resultCd of "000" in the
 * first header leads to the cache update, a toast and a return to the previous screen. Any other
 * outcome leaves the screen open with an error toast, so the user can try again.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.MainActivity;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.util.JsonUtil;

import java.util.HashMap;

/**
 * Renames a registered dashcam. Arguments "uuid" and "nickname" (plain text). Saving sends
 * blackbox.modify with the name in Base64, as blackbox.create sends it; once the cloud has it, the
 * name goes into the main screen's cached dashcam list (MainActivity.changeDeviceName) and the
 * screen goes back to the list, which loads the names again.
 */
public class DeviceNameEditFrag extends MachLinkFragment implements IContentListListener {
    /**
     * Stays null when the fragment has no arguments, and is sent as it is.
     */
    private String uuid;
    /**
     * The name last sent, kept so the success reply can put it in the cache; it is set only after
     * the empty check passes.
     */
    private String name;
    private EditText nameInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_device_name_edit, container, false);
        nameInput = (EditText) view.findViewById(R.id.frag_device_name_input);
        Bundle args = getArguments();
        if (args != null) {
            uuid = args.getString("uuid");
            nameInput.setText(args.getString("nickname"));
        }
        view.findViewById(R.id.frag_device_name_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    private void save() {
        // Surrounding spaces are dropped, so a name of only spaces counts as empty and no request
        // is sent.
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Util.showToast(DashcamApplication.getContext(), getString(R.string.device_name_empty));
            return;
        }
        this.name = name;
        showFullProgress();
        HashMap<String, String> body = new HashMap<>();
        body.put("uuid", uuid);
        // getBytes uses the platform charset, which is UTF-8 on Android. Base64.DEFAULT also wraps
        // lines and ends the text with a newline; for example, "cam" becomes "Y2Ft" followed by a
        // line break.
        body.put("nickname", new String(Base64.encode(name.getBytes(), Base64.DEFAULT)));
        String url = String.format(getResources().getString(R.string.request_blackbox_modify), RequestHelper.getServerUrl());
        // A new Handler is made for each save and passed along with this fragment as the listener.
        RequestHelper.requestSgw("blackbox.modify", url, JsonUtil.mapToJsonString(body), this, null, new Handler());
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        hideFullProgress();
        String resultCd = worker.getHeaderInfo().get(0).getValue("resultCd");
        if (!TextUtils.equals(resultCd, "000")) {
            Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCd + "]");
            return;
        }
        // Updates the main screen's cache with the name kept since save, before this screen is
        // left.
        MainActivity.changeDeviceName(uuid, name);
        Util.showToast(DashcamApplication.getContext(), getString(R.string.msg_config_applied));
        // Popping needs the fragment still attached; if it is not, the cache is updated but the
        // screen does not change.
        if (isAdded()) {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    private void onFailed() {
        // Every failure callback ends here: the progress is hidden and the typed name stays in the
        // field for another try.
        hideFullProgress();
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
    }

    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
        onFailed();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.device_name);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }
}
