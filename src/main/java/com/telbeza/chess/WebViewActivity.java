/*
 * Shows a web page given by the "url" extra with the "title" extra in the toolbar, finishing if
 * either is missing. While loading, the toolbar shows a loading text and switches to the title at
 * full progress. Links containing ".html" stay in the view, links containing ".chesstheme" go to
 * the theme installer, and any other link goes to whatever app handles ACTION_VIEW. A load error
 * opens a dialog whose button closes the activity.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
	String title;
	AlertDialog errorDialog;

	@Override
	public void onClick(final DialogInterface dialog, final int item) {
		// The error dialog's only button ends the activity.
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		setSupportActionBar((Toolbar) findViewById(R.id.Toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// finish does not stop onCreate, so the rest of the setup still runs.
		if (!getIntent().hasExtra("title"))
			finish();
		else
			title = (String) getIntent().getExtras().get("title");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setTitle(R.string.webview_error_title);
		builder.setMessage(R.string.webview_error_message);
		errorDialog = builder.create();
		final WebView webView = (WebView) findViewById(R.id.WebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view,
					final int newProgress) {
				// Reset to the loading text on each update and replaced by the title once progress
				// reaches 100.
				getSupportActionBar().setTitle(R.string.loading);
				if (newProgress == 100)
					getSupportActionBar().setTitle(title);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(final WebView view, final int errorCode,
					final String description, final String failingUrl) {
				errorDialog.show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				boolean result;
				Log.d("WebViewActivity", "shouldOverrideUrlLoading(" + url
						+ ")");
				// Matches the substring anywhere in the URL, and .html is tested first, so a URL
				// containing both goes to the view.
				if (url.contains(".html")) {
					result = false;
					view.loadUrl(url);
				} else if (url.contains(".chesstheme")) {
					result = true;
					// The theme URL is passed as the intent's data for InstallThemeActivity to
					// read.
					final Intent intent = new Intent(getApplicationContext(),
							InstallThemeActivity.class);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					result = true;
					final Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
				return result;
			}
		});

		// A missing url ends the activity instead of showing an empty page.
		if (!getIntent().hasExtra("url"))
			finish();
		else
			webView.loadUrl((String) getIntent().getExtras().get("url"));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		// Returns false even when home was handled here.
		return false;
	}
}
