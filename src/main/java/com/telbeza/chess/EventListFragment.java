/*
 * refreshEvents rebuilds adapter.tourneys from the connection each time: it drops entries whose
 * description is empty or carries a video, audio or game-of-the-day tag, sorts the rest with
 * adapter.comparator and notifies the RecyclerView. It runs on message 1013, on the refresh menu
 * item and on refreshModel. The connection must be a ChessClubConnection, as refreshEvents casts
 * it.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Collections;

import com.telbeza.chess.fics.ChessClubConnection;
import com.telbeza.chess.fics.ServerConnection;
import com.telbeza.chess.fics.TourneyAdapter;
import com.telbeza.chess.fics.TourneyInfo;

/**
 * Lists events taken from the tourneys map of a ChessClubConnection.
 */
public final class EventListFragment extends BaseFragment {
    View rootView;
    android.support.v7.app.AlertDialog dialog;
    TourneyAdapter adapter;

    private void refreshEvents() {
        // This local shadows the model field and comes straight from the activity; the cast below
        // throws ClassCastException for any other connection type.
        ServerConnection model = ((OnlineActivity) getActivity()).connection;
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
        final Collection<TourneyInfo> col = ((ChessClubConnection) model).tourneys.values();
        // Cleared before refilling so a refresh replaces rather than appends.
        adapter.tourneys.clear();
        for (TourneyInfo tourney : col) {
            // Each entry is printed to standard output before filtering.
            System.out.println(tourney);
            // Media and game-of-the-day entries are not listed
            if (!"".equals(tourney.description) &&
                    tourney.description.indexOf("[VIDEO]") < 0 &&
                    tourney.description.indexOf("[AUDIO]") < 0 &&
                    tourney.description.indexOf("(AUDIO)") < 0 &&
                    tourney.description.indexOf("[GOTD]") < 0) {
                // The tag checks are case-sensitive: "Blitz [VIDEO]" is skipped, while "Blitz
                // [video]" and "Blitz" are listed.
                adapter.tourneys.add(tourney);
            }
        }
        // Sorting after filtering means only listed events are ordered.
        Collections.sort(adapter.tourneys, adapter.comparator);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.recycler_view, container, false);
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new TourneyAdapter((OnlineActivity) getActivity());
        mRecyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public final void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            // Only message 1013 rebuilds the list; other codes reach just BaseFragment's handling.
            case 1013:
                refreshEvents();
                break;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            refreshEvents();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void refreshModel() {
        super.refreshModel();
        refreshEvents();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without a view, onCreateView returned null and nothing here applies.
        if (rootView != null) {
            ((DrawerActivity) getActivity()).updateNavigation(getString(R.string.online_list_events), false);
            ((OnlineActivity) getActivity()).startGameSession(this, false, false, false);
        }
    }

    @Override
    public final void onDestroyView() {
        // The dialog reference is dropped with the view.
        dialog = null;
        super.onDestroyView();
    }
}
