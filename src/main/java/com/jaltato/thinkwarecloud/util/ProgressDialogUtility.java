package com.jaltato.thinkwarecloud.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;

/**
 * The app's one full-screen busy spinner. Showing it again replaces the one on screen; with a
 * cancel listener the back key closes it and tells the listener. Calls from other threads are
 * moved to the main thread.
 */
public class ProgressDialogUtility {

    private static final Spinner spinner = new Spinner();

    public static void showProgressDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
        spinner.show(context, cancelListener, null);
    }

    public static void showProgressDialog(Context context, DialogInterface.OnCancelListener cancelListener, String message) {
        spinner.show(context, cancelListener, message);
    }

    public static void setAnimationText(String message) {
        spinner.setMessage(message);
    }

    public static void dismissProgressDialog() {
        spinner.dismiss();
    }

    /** One modal spinner with an optional message; used by this class and the download spinner. */
    static class Spinner {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private Dialog dialog;
        private TextView messageView;

        void show(final Context context, final DialogInterface.OnCancelListener cancelListener, final String message) {
            if (runElsewhere(new Runnable() {
                @Override
                public void run() {
                    show(context, cancelListener, message);
                }
            })) {
                return;
            }
            dismiss();
            Dialog d = new Dialog(context);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.progress_spinner);
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(cancelListener != null);
            d.setOnCancelListener(cancelListener);
            messageView = (TextView) d.findViewById(R.id.progress_message);
            dialog = d;
            setMessage(message);
            try {
                d.show();
            } catch (RuntimeException e) {
                // the window's activity is gone
                dialog = null;
            }
        }

        void setMessage(final String message) {
            if (runElsewhere(new Runnable() {
                @Override
                public void run() {
                    setMessage(message);
                }
            })) {
                return;
            }
            if (messageView != null) {
                messageView.setText(message);
                messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            }
        }

        void dismiss() {
            if (runElsewhere(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            })) {
                return;
            }
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (RuntimeException e) {
                    // the window's activity is gone
                }
            }
            dialog = null;
            messageView = null;
        }

        /** Posts the task to the main thread when called from another one. */
        private boolean runElsewhere(Runnable task) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return false;
            }
            mainHandler.post(task);
            return true;
        }
    }
}
