/*
 * Lets a signed-in user delete their account from a screen with a title bar and one withdrawal
 * button. A button click shows a progress dialog, reads the stored email and password, and
 * encrypts both with AES128 using the runtime salt. It then sends them as JSON through
 * RequestHelper.requestSgw, with this activity as the result listener. Only onListCompleted acts
 * on the reply: success clears the logout preferences, sends a withdrawal broadcast and closes the
 * screen. Any other result code shows an error toast.
 */
package com.jaltato.thinkwarecloud.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.fragment.TitleBarFrag;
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
import java.util.Map;

public class WithDrawalActivity extends BaseActivity implements DialogInterface.OnCancelListener, IContentListListener {
    private TitleBarFrag titleBar;
    private Button withdrawalButton;
    private String placeholderStringOne;
    private String placeholderStringTwo;
    /**
     * Created when the activity is constructed, so it is tied to that thread's looper; passed to
     * requestSgw with each request.
     */
    private Handler handler = new Handler();

    private void bindWithdrawalButton() {
        this.withdrawalButton = (Button)this.findViewById(R.id.btn_withdrawal);
        this.withdrawalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is the dialog's cancel listener, but onCancel is empty, so
                // cancelling only closes the dialog and the request keeps going.
                ProgressDialogUtility.showProgressDialog(WithDrawalActivity.this, WithDrawalActivity.this);
                // Credentials are read again on every click rather than cached.
                WithDrawalActivity.this.requestWithdrawal(WithDrawalActivity.this.getCredentials());
            }
        });
    }

    private void requestWithdrawal(HashMap<String, String> credential) {
        // Fills the server URL into the resource string template to build the endpoint.
        String url = String.format(this.getResources().getString(R.string.request_leave_account), RequestHelper.getServerUrl());
        RuntimeEnv runtimeEnv = RuntimeEnv.getInstance(DashcamApplication.getContext());
        // result is not used
        runtimeEnv.getSeparatorKey();
        // The same salt is the key for both Encrypt calls below.
        String salt = runtimeEnv.getEncryptionSalt();
        String email = null;
        String password = null;

        try {
            // Reads the keys "email" and "emailpasswrod" from the map that getEmailAndPassword
            // returns.
            email = AES128.Encrypt(credential.get("email"), salt);
            password = AES128.Encrypt(credential.get("emailpasswrod"), salt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> requestBody = new HashMap<>();

        try {
            requestBody.put("email", email);
            requestBody.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The body holds the encrypted values under the keys email and password.
        String requestJson = JsonUtil.mapToJsonString(requestBody);
        // The reply comes back through the IContentListListener callbacks on this activity.
        RequestHelper.requestSgw("account.leaveaccountexe", url, requestJson, this, null, this.handler);
    }

    private HashMap<String, String> getCredentials() {
        SecurityKeyGenerator generator = SecurityKeyGenerator.getInstance(this);
        return generator.getEmailAndPassword();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide-down exit, the reverse of the slide-up entry set in onCreate.
        this.overridePendingTransition(0, R.animator.slide_down_info);
    }

    @Override
    public void onCancel(DialogInterface dialog){}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_withdrawal);
        this.overridePendingTransition(R.animator.slide_up_info, 0);
        this.titleBar = (TitleBarFrag)this.getSupportFragmentManager().findFragmentById(R.id.frag_titlebar);
        this.titleBar.setTitle(R.string.str_withdrawal);
        // Shows only the back button; the other two slots are hidden.
        this.titleBar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        this.titleBar.showBadgeButton(false);
        this.titleBar.setListener(new TitleBarFrag.TitlebarListener() {
            @Override
            public void onButton(TitleBarFrag.ButtonIndex buttonIndex, TitleBarFrag.ButtonType buttonType) {
                if(buttonType == TitleBarFrag.ButtonType.BACK) {
                    WithDrawalActivity.this.overridePendingTransition(0, R.animator.slide_down_info);
                    WithDrawalActivity.this.finish();
                }

            }
        });
        // Runs after setContentView so the whole view tree exists when the typeface is applied to
        // it.
        Util.applyTypefaceRecursive((ViewGroup)this.getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());
        this.bindWithdrawalButton();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog so it is not left open after the activity is destroyed.
        ProgressDialogUtility.dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onListCompleted(AbstractContentListWorker worker, ContentListRequest request) {
        // Results from other worker types are ignored, and the progress dialog stays open for
        // them.
        if(worker instanceof LeaveAccountWorker) {
            // The result code comes from the first header entry; "000" is the only success value.
            String resultCode = ((LeaveAccountWorker)worker).getHeaderInfo().get(0).getValue("resultCd");
            if(resultCode.equals("000")) {
                Util.showToast(DashcamApplication.getContext(), this.getResources().getString(R.string.str_withdrawal_toast));
                // Clears the logout preferences and then broadcasts the withdrawal action so
                // receivers outside this screen can react before it closes.
                RuntimeEnv.getInstance(DashcamApplication.getContext()).deleteLogoutPref();
                Intent intent = new Intent();
                intent.setAction("com.jaltato.thinkwarecloud.ACTION_WITHDRAWAL");
                this.sendBroadcast(intent);
                this.finish();
            } else {
                // The code is appended to the message, for example "[500]"; the screen stays open
                // so the user can try again.
                Util.showToast(DashcamApplication.getContext(), this.getString(R.string.network_error_noti) + " [" + resultCode + "]");
            }

            ProgressDialogUtility.dismissProgressDialog();
        }

    }

    /**
     * The failure callbacks are empty, so after a failure the dialog stays up until it is
     * cancelled or onDestroy runs.
     */
    @Override
    public void onListFailed(AbstractContentListWorker worker, ContentListRequest request) {
    }

    @Override
    public void onNetworkBlock(AbstractContentListWorker worker, ContentListRequest request) {
    }

    @Override
    public void onNetworkFailed(AbstractContentListWorker worker, ContentListRequest request) {
    }

    @Override
    public void onParsingException(AbstractContentListWorker worker, ContentListRequest request) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSessionExpired(AbstractContentListWorker worker, ContentListRequest request) {
    }
}
