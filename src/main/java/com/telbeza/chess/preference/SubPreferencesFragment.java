package com.telbeza.chess.preference;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.engine.EngineSettings;

public final class SubPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void b() {
        // The "xml" resource id stored by SubPreferenceScreen.
        d(p.getInt("xml"));
    }

    @Override
    public final void s() {
        super.s();

        // The cast assumes the host activity is a DrawerActivity.
        DrawerActivity activity = ((DrawerActivity) h());
        activity.updateNavigation(a(p.getInt("title")), true);

        ListPreference eloPreference = (ListPreference) a.a("elo");
        // Only screens that declare an "elo" key get here. Its entries are filled only when the
        // engine settings report an Elo range.
        if (eloPreference != null) {
            EngineSettings.EloOptions eloOptions = EngineSettings.buildEloOptions(g());
            if (eloOptions.hasEloRange) {
                eloPreference.a(true);
                eloPreference.a(eloOptions.eloLabels);
                eloPreference.h = eloOptions.eloValues;
                eloPreference.a(eloOptions.currentElo);
            } else {
                eloPreference.a(false);
            }
        }
    }
}
