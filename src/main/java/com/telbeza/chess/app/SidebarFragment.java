/*
 * Runs the navigation drawer as a list. onActivityCreated picks one of two layouts, the ICC one
 * with an extra events row, and gives SidebarAdapter matching arrays of row types, label string
 * ids and icon ids. onListItemClick maps a tapped position back to its label id. Depending on that
 * label it swaps the main fragment, opens chat, history or another screen, or disconnects, and
 * then always closes the drawer.
 */
package com.telbeza.chess.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prireto.chessdroid.R;
import com.telbeza.chess.BaseApplication;
import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.EventListFragment;
import com.telbeza.chess.MessageListFragment;
import com.telbeza.chess.ObserveFragment;
import com.telbeza.chess.OnlineActivity;
import com.telbeza.chess.OnlineChatFragment;
import com.telbeza.chess.SidebarAdapter;

public class SidebarFragment extends ListFragment {
    public static final String CLASS_TAG =
            SidebarFragment.class.getSimpleName();
    View sidebarView;
    SidebarAdapter menuAdapter;
    boolean isIcc;
    /**
     * Appended to the finger command sent when the first row is tapped.
     */
    String username;

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        sidebarView = inflater.inflate(R.layout.sidebar, container, false);

        return sidebarView;
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Row 0 is the category row with label 0, so after sending finger it falls to the switch's
        // default.
        if (position == 0) {
            ((ChessDroidOnlineActivity)getActivity()).connection.sendCommand(
                    "finger " + username);
        }
        // position indexes the arrays SidebarAdapter gets in onActivityCreated. The ICC list has an
        // extra events row, so the same position can mean different entries: position 5 is events
        // on ICC but games history otherwise.
        switch (menuAdapter.labels[position]) {
            case R.string.online_list_seeks:
                // Seeks is swapped in only when a fragment tag is current and it is not already
                // seek; with a null tag nothing is replaced, unlike the branches below.
                if ((((ChessDroidOnlineActivity)getActivity()).
                        getCurrentFragmentTag() != null) &&
                        !"seek".equals(((ChessDroidOnlineActivity)getActivity()).
                        getCurrentFragmentTag())) {
                    ((ChessDroidOnlineActivity)getActivity()).replaceFragment(
                            new SeekListFragment(), "seek");
                }
                break;
            case R.string.online_messages:
                // Each replace is guarded by the current tag, so tapping the screen already shown
                // does not replace it with a new copy.
                if (!"messages".equals(((ChessDroidOnlineActivity)getActivity()).
                        getCurrentFragmentTag())) {
                    ((ChessDroidOnlineActivity)getActivity()).replaceFragment(
                            new MessageListFragment(), "messages");
                }
                break;
            case R.string.online_list_events:
                if (!"events".equals(((ChessDroidOnlineActivity)getActivity()).
                        getCurrentFragmentTag())) {
                    ((ChessDroidOnlineActivity)getActivity()).replaceFragment(
                            new EventListFragment(), "events");
                }
                break;
            case R.string.online_observe:
                if (!"observe".equals(((ChessDroidOnlineActivity)getActivity()).
                        getCurrentFragmentTag())) {
                    ((ChessDroidOnlineActivity)getActivity()).replaceFragment(
                            new ObserveFragment(), "observe");
                }
                break;
            case R.string.online_chat:
                ChessDroidOnlineActivity activity =
                        (ChessDroidOnlineActivity)getActivity();
                if (!"chat".equals(activity.getCurrentFragmentTag())) {
                    // Chat skips replaceFragment and builds its own transaction so it can pass
                    // tabSelected 0 as arguments; it goes into R.id.Fragment and onto the back
                    // stack under "chat".
                    FragmentTransaction fragmentTransaction =
                        activity.getSupportFragmentManager().beginTransaction();
                    OnlineChatFragment firstFragment = new OnlineChatFragment();
                    fragmentTransaction.replace(R.id.Fragment,
                            firstFragment, "chat");
                    Bundle args = new Bundle();
                    args.putInt("tabSelected", 0);
                    firstFragment.setArguments(args);
                    fragmentTransaction.addToBackStack("chat");
                    fragmentTransaction.commit();
                }
                break;
            case R.string.online_list_games_history:
                ((OnlineActivity)getActivity()).openHistory(null, false);
                break;
            case R.string.online_logout:
                ((OnlineActivity)getActivity()).sendDisconnect();
                break;
            case R.string.dashboard_computer:
                ((DrawerActivity)getActivity()).onOfflineAction(null);
                break;
            case R.string.dashboard_problems:
                ((DrawerActivity)getActivity()).onProblemsAction(null);
                break;
            case R.string.database:
                ((DrawerActivity)getActivity()).onDatabaseAction(null);
                break;
            case R.string.dashboard_pgn:
                ((DrawerActivity)getActivity()).onPgnAction(null);
                break;
            case R.string.dashboard_settings:
                ((DrawerActivity)getActivity()).onPreferencesAction(null);
                break;
            // Separator rows also carry label 0 and end here without any action.
            default:
                break;
        }
        
        ((ChessDroidOnlineActivity)getActivity()).closeDrawer();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the same server test as in SeekListFragment: the "online_server" pref, with the
        // application's server name as default, must equal "icc".
        isIcc = "icc".equals(((OnlineActivity)getActivity()).prefs.
                getString("online_server", ((BaseApplication)getActivity().
                getApplication()).getServerName()));
        // Row types: 0 category, 1 entry, 2 header, 3 separator
        if (isIcc) {
            // The three arrays must have the same length and line up by index: 15 rows here, with
            // label 0 and icon 0 on the category and separator rows, and icon 0 on the two header
            // rows.
            menuAdapter = new SidebarAdapter(getActivity(),
                    new int[] {
                    0,
                    1,
                    1,
                    1,
                    1,
                    1,
                    1, 3,
                    1,
                    1,
                    1,
                    1, 3,
                    2,
                    2 },
                    new int[] { 0,
                    R.string.online_list_seeks,
                    R.string.online_observe,
                    R.string.online_chat,
                    R.string.online_messages,
                    R.string.online_list_events,
                    R.string.online_list_games_history, 0,
                    R.string.dashboard_computer,
                    R.string.dashboard_problems,
                    R.string.database, R.string.dashboard_pgn, 0,
                    R.string.dashboard_settings, R.string.online_logout },
                    new int[] { 0, R.drawable.ic_seeks_icc,
                    R.drawable.ic_observe,
                    R.drawable.ic_chat,
                    R.drawable.ic_messages,
                    R.drawable.ic_events,
                    R.drawable.ic_history, 0,
                    R.drawable.ic_computer,
                    R.drawable.ic_problems,
                    R.drawable.ic_database, R.drawable.ic_pgn,
                    0, 0, 0});
        } else {
            // Same layout without the events row, so 14 rows; every row after messages sits one
            // position earlier than on ICC, and the seeks icon differs.
            menuAdapter = new SidebarAdapter(getActivity(),
                    new int[] {
                    0,
                    1,
                    1,
                    1,
                    1,
                    1, 3,
                    1,
                    1,
                    1,
                    1, 3,
                    2,
                    2 },
                    new int[] { 0, R.string.online_list_seeks,
                    R.string.online_observe,
                    R.string.online_chat,
                    R.string.online_messages,
                    R.string.online_list_games_history, 0,
                    R.string.dashboard_computer,
                    R.string.dashboard_problems,
                    R.string.database, R.string.dashboard_pgn, 0,
                    R.string.dashboard_settings, R.string.online_logout },
                    new int[] { 0, R.drawable.ic_seeks,
                    R.drawable.ic_observe,
                    R.drawable.ic_chat, R.drawable.ic_messages,
                    R.drawable.ic_history, 0, R.drawable.ic_computer,
                    R.drawable.ic_problems,
                    R.drawable.ic_database, R.drawable.ic_pgn,
                    0, 0, 0});
        }
        // The list shows these rows, and onListItemClick looks up labels by the tapped position.
        setListAdapter(menuAdapter);
    }
}
