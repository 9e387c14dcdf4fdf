/*
 * Downloads a theme from the URL in the launching intent on a worker thread and hands the stream
 * to Theme.extractTheme. The worker reports through handler with message 0 on success or -1 on any
 * exception; handleMessage closes the progress dialog and shows a toast. onResume opens a progress
 * dialog each time and onPause closes it.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.net.URL;

public class InstallThemeActivity extends Activity implements Runnable {
    public static String TAG= "InstallThemeActivity";
	Thread worker;
	ProgressDialog progressDialog;

	/**
	 * Created with the activity, so it handles messages on the thread that built it, not on the
	 * worker.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			progressDialog.dismiss();
            Toast toast = Toast.makeText(
                    InstallThemeActivity.this,
                    (msg.what == 0 ? R.string.theme_installed
                            : R.string.error_installing_theme),
                    Toast.LENGTH_LONG
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		progressDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
        Log.d(TAG, "onResume");
		progressDialog = ProgressDialog.show(
				InstallThemeActivity.this,
				"",
				getResources().getText(R.string.loading),
				true, true);
		progressDialog.show();
		/* starting worker, once: a resume during the download keeps it */
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	@Override
	public void run() {
		Uri data = getIntent().getData();
		// With no URI nothing is downloaded and no message is sent.
		if (data != null) {
	        Log.d(TAG, data.toString());
			try {
				// open the URL connection
				URL url = new URL(data.toString());
				java.io.InputStream input = url.openStream();
				Theme.extractTheme(this, input);
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}
		}
		// Runs after success, failure or a missing URI alike, closing the activity from the worker
		// thread.
		finish();
	}
}
