/*
 * Keeps one shared loading dialog in a static field: it is created for the given context, shown if
 * hidden, and cleared on dismiss. A call with a different context dismisses the old dialog and
 * builds a new one, and setMessage changes whichever dialog is current at that moment.
 */
package com.dratelor.retail.stitch.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {
    private static ProgressDialog loadingDialog;

    public static ProgressDialog showLoadingDialog(Context context) {
        // A null context returns null and leaves the current dialog in place.
        if (context == null) {
            return null;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        } else if (loadingDialog.getContext() != context) {
            dismissLoading();
            //创建一个新的并attach新的context
            loadingDialog = new ProgressDialog(context);
        }
        // Any error from show is swallowed, and the same dialog is returned either way.
        try {
            if (!(loadingDialog.isShowing())) {
                loadingDialog.show();
            }
        } catch (Exception e) {
            return loadingDialog;
        }

        return loadingDialog;
    }

    public static void setMessage(String message) {
        if (null == loadingDialog) {
            return;
        }
        loadingDialog.setMessage(message);
    }

    public static ProgressDialog showLoadingDialog(Context context, String message) {
        if (context == null) {
            return null;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        } else if (loadingDialog.getContext() != context) {
            dismissLoading();
            loadingDialog = new ProgressDialog(context);
        }

        loadingDialog.setMessage(message);
        // Only this overload stops taps outside from cancelling the dialog.
        loadingDialog.setCanceledOnTouchOutside(false);
        try {
            if (!(loadingDialog.isShowing())) {
                loadingDialog.show();
            }
        } catch (Exception e) {
            return loadingDialog;
        }

        return loadingDialog;
    }

    /**
     * Dismisses a showing dialog, and drops the reference either way, so a dialog cancelled by
     * the back key does not keep its activity.
     */
    public static void dismissLoading() {
        if (loadingDialog == null) return;
        if (loadingDialog.isShowing()) {
            try {
                // A failure here is ignored, so the field is still cleared below.
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
        loadingDialog = null;
    }
}
