package com.telbeza.chess.preference;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;

public final class PreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void b() {
        h().getApplication();

        d(com.prireto.chessdroid.R.xml.preferences);
    }

    @Override
    public final void s() {
        super.s();

        // The cast assumes the host activity is a DrawerActivity; any other host throws
        // ClassCastException.
        DrawerActivity activity = ((DrawerActivity) h());
        activity.updateNavigation(a(R.string.menu_settings), true);
    }
}
