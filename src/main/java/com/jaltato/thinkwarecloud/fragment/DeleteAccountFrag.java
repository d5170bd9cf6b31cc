/*
 * A click opens a progress dialog and sends the withdrawal request with this fragment as its
 * listener, so every reply arrives in one of the IContentListListener callbacks. A completed
 * LeaveAccountWorker reply is judged by the resultCd of the first header. Every other outcome,
 * including network and session failures, ends in the same error toast and finish(false). finish
 * hands the result to the callback when there is one; otherwise it only closes the progress.
 */
package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.activity.CallBackk;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.network.controller.RequestHelper;
import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.LeaveAccountWorker;
import com.jaltato.thinkwarecloud.util.AES128;
import com.jaltato.thinkwarecloud.util.JsonUtil;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;
import com.jaltato.thinkwarecloud.util.SecurityKeyGenerator;

import java.util.HashMap;

/**
 * Account withdrawal inside the main screen. The button sends account.leaveaccountexe with the
 * stored e-mail and the password typed here (web sign-in keeps none), encrypted with the salt. The outcome goes to the CallBackk given by
 * the opener (true on "000"), which signs out and closes the progress shown here; on success this
 * screen also closes.
 */
public class DeleteAccountFrag extends MachLinkFragment implements IContentListListener {
    /**
     * Created with the fragment and handed to requestSgw with each request.
     */
    private final Handler handler = new Handler();
    private CallBackk callback;
    private EditText passwordInput;

    public DeleteAccountFrag() {
    }

    /**
     * The system rebuilds fragments through the empty constructor, so after such a rebuild
     * callback is null and finish falls back to closing the progress itself.
     */
    public DeleteAccountFrag(CallBackk callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_delete_account, container, false);
        passwordInput = (EditText) view.findViewById(R.id.frag_delete_account_password);
        view.findViewById(R.id.frag_delete_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogUtility.showProgressDialog(mActivity, null);
                requestWithdrawal();
            }
        });
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;
    }

    private void requestWithdrawal() {
        // R.string.request_leave_account is a format string whose placeholder takes the server
        // base URL.
        String url = String.format(getResources().getString(R.string.request_leave_account), RequestHelper.getServerUrl());
        String salt = RuntimeEnv.getInstance(DashcamApplication.getContext()).getEncryptionSalt();
        // Only the e-mail is taken from the stored credentials; the password comes from the input
        // field.
        HashMap<String, String> credential = SecurityKeyGenerator.getInstance(mActivity).getEmailAndPassword();
        HashMap<String, String> body = new HashMap<>();
        // Both values are encrypted with the same salt from RuntimeEnv before they go into the
        // JSON body.
        try {
            body.put("email", AES128.Encrypt(credential.get("email"), salt));
            body.put("password", AES128.Encrypt(passwordInput.getText().toString(), salt));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestHelper.requestSgw("account.leaveaccountexe", url, JsonUtil.mapToJsonString(body), this, null, handler);
    }

    private void finish(boolean success) {
        if (callback != null) {
            callback.onResult(success);
        } else {
            ProgressDialogUtility.dismissProgressDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume: the withdrawal title, only the back button, no badge, and the
        // common title listener.
        mTitlebar.setTitle(R.string.str_withdrawal);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.showBadgeButton(false);
        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        // Replies from any other worker that reach this listener are ignored, and the progress
        // stays open.
        if (!(worker instanceof LeaveAccountWorker)) {
            return;
        }
        String resultCd = worker.getHeaderInfo().get(0).getValue("resultCd");
        if (TextUtils.equals(resultCd, "000")) {
            Util.showToast(DashcamApplication.getContext(), getString(R.string.str_withdrawal_toast));
            // The toast uses the application context, so it can show even after the fragment is
            // detached. Popping the back stack needs the fragment still added to its activity.
            if (isAdded()) {
                mActivity.getSupportFragmentManager().popBackStack();
            }
            finish(true);
        } else {
            // The server's code is appended in brackets; for example, a resultCd of 101 shows the
            // error text followed by " [101]".
            Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti) + " [" + resultCd + "]");
            finish(false);
        }
    }

    /**
     * Shared by all five failure callbacks; unlike a reply with a non-"000" code, it shows no
     * result code.
     */
    private void onFailed() {
        Util.showToast(DashcamApplication.getContext(), getString(R.string.network_error_noti));
        finish(false);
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
}
