/*
 * Builds the root settings screen from an XML resource and, each time it resumes, sets the host's
 * navigation title to the settings label.
 */
package com.telbeza.chess.preference;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;

public final class PreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(com.prireto.chessdroid.R.xml.preferences);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The cast requires the host to be a DrawerActivity, as PreferenceActivity is; any other
        // host throws ClassCastException.
        DrawerActivity activity = ((DrawerActivity) getActivity());
        // Done in onResume so the title comes back after returning from a sub-screen that set its
        // own.
        activity.updateNavigation(getString(R.string.menu_settings), true);
    }
}
