/*
 * Shows a nested settings page whose XML and title resource ids arrive as arguments from
 * SubPreferenceScreen. On each resume it retitles the host's navigation and, when the page has an
 * "elo" list, refills that list from the engine settings.
 */
package com.telbeza.chess.preference;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.engine.EngineSettings;

public final class SubPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        // The "xml" argument must be a real resource id; SubPreferenceScreen passes -1 when its
        // attribute is missing.
        addPreferencesFromResource(getArguments().getInt("xml"));
    }

    @Override
    public final void onResume() {
        super.onResume();

        DrawerActivity activity = ((DrawerActivity) getActivity());
        activity.updateNavigation(getString(getArguments().getInt("title")), true);

        // Only pages that declare an "elo" preference get this; on others findPreference returns
        // null and this step is skipped.
        ListPreference eloPreference = (ListPreference) findPreference("elo");
        if (eloPreference != null) {
            EngineSettings.EloOptions eloOptions = EngineSettings.buildEloOptions(getContext());
            // Without an Elo range the list is disabled rather than left showing entries.
            if (eloOptions.hasEloRange) {
                eloPreference.setEnabled(true);
                eloPreference.setEntries(eloOptions.eloLabels);
                eloPreference.setEntryValues(eloOptions.eloValues);
                // Options are rebuilt on every resume, not once at creation, so changes made
                // elsewhere meanwhile show up.
                eloPreference.setValue(eloOptions.currentElo);
            } else {
                eloPreference.setEnabled(false);
            }
        }
    }
}
