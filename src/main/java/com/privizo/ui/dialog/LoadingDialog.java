package com.privizo.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One loading dialog at a time, shown while a request runs.
 */
public final class LoadingDialog {

    private static ProgressDialog dialog;

    public static void createLoadingDialog(Context context, String message) {
        hideLoadingDialog();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hideLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
