/*
 * Shows the home navigation drawer as a list and turns item taps into actions on the hosting
 * activity. The list adapter is built once the activity exists, from three parallel eight-entry
 * arrays of row types, label string ids and icon ids. A tap reads the label id at the tapped
 * position to pick which activity handler to call, and the drawer is closed afterwards in every
 * case. The host activity is cast to DrawerActivity or ChessDroidActivity, so it must be of those
 * types.
 */
package com.telbeza.chess.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prireto.chessdroid.R;
import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.SidebarAdapter;

public class HomeSidebarFragment extends ListFragment {
    final public static String TAG = HomeSidebarFragment.class.getSimpleName();
    /**
     * Null until onActivityCreated runs; clicks read its labels array, so they depend on that
     * order.
     */
    SidebarAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState) {
        return _inflater.inflate(R.layout.sidebar, _container, false);
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Example: position 2 holds R.string.dashboard_problems, so onProblemsAction runs;
        // positions 0 and 5 hold label 0, match no case and only close the drawer.
        switch (adapter.labels[position]) {
            case R.string.dashboard_play:
                ((DrawerActivity) getActivity()).onOfflineAction(null);
                break;
            case R.string.dashboard_settings:
                ((DrawerActivity) getActivity()).onPreferencesAction(null);
                break;
            case R.string.dashboard_problems:
                ((DrawerActivity) getActivity()).onProblemsAction(null);
                break;
            case R.string.dashboard_pgn:
                ((DrawerActivity) getActivity()).onPgnAction(null);
                break;
            case R.string.database:
                ((DrawerActivity) getActivity()).onDatabaseAction(null);
                break;
            case R.string.changelog:
                ((ChessDroidActivity) getActivity()).onChangelogAction(null);
                break;
        }
        ((ChessDroidActivity) getActivity()).closeDrawer();
    }

    @Override
    public final void onActivityCreated(Bundle _savedInstanceState) {
        super.onActivityCreated(_savedInstanceState);
        // Entries at the same index in the three arrays describe one row; indexes 0 and 5 carry no
        // label or icon, and the settings and changelog rows carry no icon.
        adapter = new SidebarAdapter(
                getActivity(),
                new int[]{
                        0,
                        1,
                        1,
                        1,
                        1,
                        3,
                        2,
                        2,
                },
                new int[]{
                        0,
                        R.string.dashboard_play,
                        R.string.dashboard_problems,
                        R.string.database,
                        R.string.dashboard_pgn,
                        0,
                        R.string.dashboard_settings,
                        R.string.changelog,
                },
                new int[]{
                        0,
                        R.drawable.ic_computer,
                        R.drawable.ic_problems,
                        R.drawable.ic_database,
                        R.drawable.ic_pgn,
                        0,
                        0,
                        0,
                }
        );
        setListAdapter(adapter);
    }
}
