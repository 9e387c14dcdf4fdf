package com.telbeza.chess.db;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chess.engine.game.Game;
import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.gamelist.GameListAdapter;
import com.telbeza.chess.gamelist.GameViewHolder;
import com.telbeza.chess.view.EndlessScrollListener;

import java.util.ArrayList;

/**
 * Shows search results. The first page is requested on creation, and later pages as the list
 * scrolls. All pages accumulate in games.
 */
public final class DbQueryFragment extends Fragment implements GameDatabase.GameSearchCallback, GameDatabase.ErrorCallback {
    View rootView;
    RecyclerView gameList;
    ArrayList<Game> games;
    GameListAdapter gameAdapter;
    GameDatabase gameDatabase;
    Parcelable listState;
    String query;

    /**
     * Codes: -1 error, 1 loading more, 2 a page appended. Messages are ignored while isAdded() is false.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) return;
            switch (msg.what) {
                case -1:
                    Toast toast = Toast.makeText(getActivity(), R.string.db_search_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    ((DrawerActivity) getActivity()).hideStatus();
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                case 1:
                    ((DrawerActivity) getActivity()).showStatus(R.string.loading);
                    break;
                case 2:
                    // games only grows, so this fires only when the very first page is empty.
                    // Later empty pages just stop adding rows.
                    if (games.size() == 0) {
                        toast = Toast.makeText(getActivity(), R.string.db_search_no_games, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    showGames();
                    ((DrawerActivity) getActivity()).hideStatus();
                    break;
            }
        }
    };

    private void showGames() {
        // The adapter is given the whole accumulated list each time, not just the new page.
        gameAdapter.setGames(games, 0);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.recycler_view_multi_column, container, false);

        gameList = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        gameAdapter = new GameListAdapter(new GameViewHolder.OnGameClickListener() {
            public void onGameClick(long gameId) {
                Intent intent = new Intent(getActivity(), DbGameActivity.class);
                intent.putExtra("gameId", gameId);
                getActivity().startActivity(intent);
            }

        });

        gameList.setAdapter(gameAdapter);

        // Each call shows the loading status and requests the page number the listener supplies,
        // using the same query.
        EndlessScrollListener endlessScrollListener = new EndlessScrollListener((GridLayoutManager)gameList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page) {
                handler.sendEmptyMessage(1);
                gameDatabase.searchGames(query, page, DbQueryFragment.this, DbQueryFragment.this);
            }
        };

        gameList.addOnScrollListener(endlessScrollListener);

        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept for later page requests and for the navigation title.
        query = getArguments().getString("query");
        // Created before the first request, so onGamesFound always has a list to append to.
        games = new ArrayList<>();
        gameDatabase = new GameDatabase();
        gameDatabase.searchGames(query, null, this, this);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onGamesFound(ArrayList<Game> gameList) {
        // Results are appended in arrival order and never replaced.
        games.addAll(gameList);
        handler.sendEmptyMessage(2);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gameList != null) {
            listState = gameList.getLayoutManager().onSaveInstanceState();
            // This key differs from the one in DbPositionFragment.
            outState.putParcelable("db_game_list_state", listState);
        }
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The scroll position is restored only when saved state exists.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("db_game_list_state");
            gameList.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public final void onLoadError() {
        handler.sendEmptyMessage(-1);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (rootView != null) {
            ((DrawerActivity) getActivity()).updateNavigation(query, true);

            rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);

            // When shown again, cached results are drawn without refetching. With none yet, the
            // loading status stays until the first page arrives.
            if (games == null || games.size() <= 0) {
                ((DrawerActivity) getActivity()).showStatus(R.string.loading);
            } else {
                showGames();
                ((DrawerActivity) getActivity()).hideStatus();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        ((DrawerActivity) getActivity()).hideStatus();
    }
}
