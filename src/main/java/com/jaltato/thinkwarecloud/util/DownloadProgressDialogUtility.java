package com.jaltato.thinkwarecloud.util;

import android.content.Context;
import android.content.DialogInterface;

/**
 * A second busy spinner, for waiting on a stream to load, kept apart from ProgressDialogUtility's
 * so closing one leaves the other on screen.
 */
public class DownloadProgressDialogUtility {

    private static final ProgressDialogUtility.Spinner spinner = new ProgressDialogUtility.Spinner();

    public static void showDownloadProgressDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
        spinner.show(context, cancelListener, null);
    }

    public static void dismissDownloadProgressDialog() {
        spinner.dismiss();
    }
}
