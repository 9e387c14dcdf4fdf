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

import com.chess.engine.pgn.PgnGame;
import com.telbeza.chess.AppResources;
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
    ArrayList<PgnGame> games;
    GameListAdapter gameAdapter;
    GameDatabase gameDatabase;
    Parcelable listState;
    String query;

    /**
     * Codes: -1 error, 1 loading more, 2 a page appended. Messages are ignored while k() is false.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!k()) return;
            switch (msg.what) {
                case -1:
                    Toast toast = Toast.makeText(h(), AppResources.string.db_search_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    ((DrawerActivity) h()).hideStatus();
                    h().e_().b();
                    break;
                case 1:
                    ((DrawerActivity) h()).showStatus(AppResources.string.loading);
                    break;
                case 2:
                    // games only grows, so this fires only when the very first page is empty.
                    // Later empty pages just stop adding rows.
                    if (games.size() == 0) {
                        toast = Toast.makeText(h(), AppResources.string.db_search_no_games, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        h().e_().b();
                    }
                    showGames();
                    ((DrawerActivity) h()).hideStatus();
                    break;
            }
        }
    };

    private void showGames() {
        // The adapter is given the whole accumulated list each time, not just the new page.
        gameAdapter.setGames(games, 0);
        rootView.findViewById(AppResources.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(AppResources.id.recycler_view).setVisibility(View.VISIBLE);
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(AppResources.layout.recycler_view_multi_column, container, false);

        gameList = (RecyclerView) rootView.findViewById(AppResources.id.recycler_view);

        gameAdapter = new GameListAdapter(new GameViewHolder.OnGameClickListener() {
            public void onGameClick(long gameId) {
                Intent intent = new Intent(h(), DbGameActivity.class);
                intent.putExtra("gameId", gameId);
                h().startActivity(intent);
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

        gameList.a(endlessScrollListener);

        return rootView;
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        m();
        // Kept for later page requests and for the navigation title.
        query = p.getString("query");
        // Created before the first request, so onGamesFound always has a list to append to.
        games = new ArrayList<>();
        gameDatabase = new GameDatabase();
        gameDatabase.searchGames(query, null, this, this);
    }

    @Override
    public final void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
    }

    @Override
    public final void onGamesFound(ArrayList<PgnGame> gameList) {
        // Results are appended in arrival order and never replaced.
        games.addAll(gameList);
        handler.sendEmptyMessage(2);
    }

    @Override
    public final boolean a(MenuItem item) {
        return super.a(item);
    }

    @Override
    public final void d(Bundle outState) {
        super.d(outState);
        if (gameList != null) {
            listState = gameList.getLayoutManager().d();
            // This key differs from the one in DbPositionFragment.
            outState.putParcelable("db_game_list_state", listState);
        }
    }

    @Override
    public final void g(Bundle savedInstanceState) {
        super.g(savedInstanceState);
        // The scroll position is restored only when saved state exists.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("db_game_list_state");
            gameList.getLayoutManager().a(listState);
        }
    }

    @Override
    public final void onLoadError() {
        handler.sendEmptyMessage(-1);
    }

    @Override
    public final void s() {
        super.s();
        if (rootView != null) {
            ((DrawerActivity) h()).updateNavigation(query, true);

            rootView.findViewById(AppResources.id.progressBar).setVisibility(View.VISIBLE);
            rootView.findViewById(AppResources.id.recycler_view).setVisibility(View.GONE);

            // When shown again, cached results are drawn without refetching. With none yet, the
            // loading status stays until the first page arrives.
            if (games == null || games.size() <= 0) {
                ((DrawerActivity) h()).showStatus(AppResources.string.loading);
            } else {
                showGames();
                ((DrawerActivity) h()).hideStatus();
            }
        }
    }

    @Override
    public final void t() {
        super.t();
        ((DrawerActivity) h()).hideStatus();
    }
}
