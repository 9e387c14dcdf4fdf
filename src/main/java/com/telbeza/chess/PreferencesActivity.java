/*
 * Shows the preferences XML inside a custom layout with no window title, and the back button just
 * closes it. Window features are requested before super.onCreate and setContentView because
 * Android requires that order.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;

import com.prireto.chessdroid.R;

public class PreferencesActivity  extends PreferenceActivity {

	public  void onBackAction(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences);
	}

}
