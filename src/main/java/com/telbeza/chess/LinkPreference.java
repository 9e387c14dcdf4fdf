/*
 * A preference row whose click action is chosen by the "url" attribute in its XML: one keyword
 * clears the cached theme and shows a notice, another opens the theme page in the app's web view
 * activity, and any other value is opened through a view intent.
 */
package com.telbeza.chess;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

public class LinkPreference extends Preference {

	Context context;

	String url;

	public LinkPreference(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		context = _context;
		// Read with a null namespace, so the attribute must be written unprefixed in the XML.
		url = attrs.getAttributeValue(null, "url");
	}

	@Override
	protected void onClick() {
		super.onClick();
		if ("clear-theme".equals(url)) {
			Theme.clearCache(getContext());
			Toast.makeText(getContext(), R.string.theme_cleared,
					Toast.LENGTH_LONG).show();
		} else if ("themes".equals(url)) {
			Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("title", getContext().getResources().getString(
					R.string.preferences_theme));
			intent.putExtra("url", "http://www.app-site.example/chess-themes/");
			getContext().startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		}
	}
}
