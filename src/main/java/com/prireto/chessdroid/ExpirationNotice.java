package com.prireto.chessdroid;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The notice that this version has expired, which the full build's seek list shows past its date.
 * Once shown it reports expiry for as long as the app runs: the seek list then drops the
 * connection and no longer refreshes.
 */
public final class ExpirationNotice {
    private static boolean shown = false;
    private AlertDialog dialog;

    public boolean isExpired() {
        return shown;
    }

    public void show(Activity activity) {
        shown = true;
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity).setTitle(R.string.expired)
                    .setMessage(R.string.expired_desc).setPositiveButton(R.string.dialog_yes, null).create();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
