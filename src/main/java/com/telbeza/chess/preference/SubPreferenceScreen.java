/*
 * A preference row that opens a nested settings page. Its constructor stores the title resource
 * from android:title and the layout resource from an unprefixed xml attribute. A click finds the
 * AppCompatActivity behind the preference's context and pushes a SubPreferencesFragment carrying
 * both ids into the shared fragment container, on the back stack so back returns to the parent
 * page.
 */
package com.telbeza.chess.preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.telbeza.chess.R;

public class SubPreferenceScreen extends Preference {
	static final String TAG = SubPreferenceScreen.class.getSimpleName();

	final String androidNamespace = "http://schemas.android.com/apk/res/android"; //$NON-NLS-1$
	int titleRes;
	int xmlRes;
	Context context;

	public SubPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Either id is -1 when the attribute is absent or is not a resource reference.
		titleRes = attrs.getAttributeResourceValue(androidNamespace, "title", -1); //$NON-NLS-1$
		xmlRes = attrs.getAttributeResourceValue(null, "xml", -1); //$NON-NLS-1$
	}

	@Override
	protected final void onClick() {
		super.onClick();

		AppCompatActivity appCompatActivity = null;
		// The preference context may be a theme wrapper around the activity, so it is unwrapped
		// one level; the activity itself is excluded here because an Activity is also a
		// ContextThemeWrapper.
		if (context instanceof ContextThemeWrapper && !(context instanceof AppCompatActivity)) {
			if (((ContextThemeWrapper) context).getBaseContext() instanceof AppCompatActivity) {
				appCompatActivity = (AppCompatActivity) ((ContextThemeWrapper) context).getBaseContext();
			}
		} else if (context instanceof android.support.v7.view.ContextThemeWrapper) {
			if (((android.support.v7.view.ContextThemeWrapper) context).getBaseContext() instanceof AppCompatActivity) {
				appCompatActivity = (AppCompatActivity) ((android.support.v7.view.ContextThemeWrapper) context).getBaseContext();
			}
		} else if (context instanceof AppCompatActivity) {
			appCompatActivity = (AppCompatActivity) context;
		}

		if (appCompatActivity != null) {
			Bundle data = new Bundle();
			// The keys "title" and "xml" must match what SubPreferencesFragment reads.
			data.putInt("title", titleRes);
			data.putInt("xml", xmlRes);
			Fragment preferences = new SubPreferencesFragment();
			preferences.setArguments(data);

			FragmentTransaction transaction = appCompatActivity.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.Fragment, preferences, "subpreferences");
			// This back-stack entry lets back or the home button return to the parent screen.
			transaction.addToBackStack("subpreferences");
			transaction.commit();
		} else {
			// Without an activity the click is only logged and no page opens.
			Log.d(TAG, "Error, could not get an AppCompatActivity from " + context);
		}
	}
}
