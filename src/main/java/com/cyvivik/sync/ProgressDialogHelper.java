/*
 * Wraps a single horizontal ProgressDialog that the sync steps update: init builds it with a title
 * and message and blocks cancelling, and each other method does nothing until init has created the
 * dialog.
 */
package com.cyvivik.sync;

import android.app.Activity;
import android.app.ProgressDialog;

public final class ProgressDialogHelper {
    private ProgressDialog dialog;

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void updateProgress(int progress) {
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    public void init(Activity activity, String title, String message) {
        dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Starts at 1 on the dialog's default 0–100 scale; the sync code later raises it to 100.
        dialog.setProgress(1);
        dialog.setCancelable(false);
    }

    public void updateMessage(String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
