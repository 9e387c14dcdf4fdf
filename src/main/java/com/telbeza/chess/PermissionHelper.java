/*
 * Checks, or asks for, permission to write external storage for the given activity. It returns
 * true only when the permission is already granted; otherwise it returns false at once and the
 * outcome arrives later through the activity's permission-result callback under requestId. When
 * the platform says a rationale should be shown, a dialog explains why first and the request is
 * made only after the user taps yes.
 */
package com.telbeza.chess;

import android.Manifest.permission;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

public final class PermissionHelper {
	public static boolean requestWriteStoragePermission(
			final Activity activity, final int requestId) {
		boolean result = false;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.WRITE_EXTERNAL_STORAGE)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// With only a yes button and no cancel, the dialog can be left only by tapping
				// yes, which makes the request.
				builder.setCancelable(false);
				builder.setMessage(R.string.permission_explain_write_storage);
				builder.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								ActivityCompat.requestPermissions(
										activity,
										new String[] { permission.WRITE_EXTERNAL_STORAGE },
										requestId);
							}
						});
				builder.create().show();
			} else
				ActivityCompat.requestPermissions(
						activity,
						new String[] { permission.WRITE_EXTERNAL_STORAGE },
						requestId);
		} else
			result = true;
		return result;
	}
}
