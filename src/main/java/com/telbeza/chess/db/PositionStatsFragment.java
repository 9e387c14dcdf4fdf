/*
 * Shows how often each move was played from one position, given as a "fen" argument. onCreate
 * starts an async fetch keyed by the position's hash in hex. The result or the error comes back
 * through callbacks, which post to the handler so the screen is updated on the handler's thread.
 * There the list is filled, or an error toast pops this screen. Tapping a row opens a new instance
 * for the position after that move, and the menu opens the game list for this position.
 */
package com.telbeza.chess.db;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chess.core.ChessPosition;
import com.telbeza.chess.ApiConfig;
import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.R;
import com.telbeza.chess.Utils;

import java.util.ArrayList;

public final class PositionStatsFragment extends Fragment
      implements GameDatabase.ErrorCallback,
        GameDatabase.MoveStatListCallback {
  String fen;
  ChessPosition position;
  GameDatabase database;
  PositionStatsAdapter adapter;
  RecyclerView recyclerView;
  View rootView;
  /**
   * Scroll state of the list's layout manager, carried between onSaveInstanceState and
   * onViewStateRestored.
   */
  Parcelable savedState;
  /**
   * Stays null until the fetch succeeds; onResume checks this to decide whether the list can be
   * shown yet.
   */
  ArrayList<MoveStat> positionStats;

  /**
   * Message 1 means stats are loaded and -1 means the fetch failed. Other codes, such as the 0 a
   * row tap sends, do nothing.
   */
  public Handler handler = new Handler() {
    @Override
    public final void handleMessage(Message msg) {
      // A message can arrive after the fragment is detached, when getActivity is null.
      if (!isAdded())
        return;
      switch (msg.what) {
        case 1:
          // An empty result tells the user nothing was found and ends the whole activity.
          if (positionStats.size() == 0) {
            Toast toast = Toast.makeText(getActivity(), R.string.db_search_no_position, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            getActivity().finish();
          }
          showStats();
          break;
        case -1:
          Toast toast = Toast.makeText(getActivity(), R.string.db_search_error, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          // On error only the top back-stack entry is popped, returning to the previous screen.
          getActivity().getSupportFragmentManager().popBackStack();
          break;
      }
    }
  };

  @Override
  public final void onCreate(Bundle b) {
    super.onCreate(b);
    setHasOptionsMenu(true);

    fen = getArguments().getString("fen");
    position = new ChessPosition();
    position.setFen(fen, null);
    database = new GameDatabase();
    try {
      MoveStatFetchCallback callback = new MoveStatFetchCallback(
              database, this, this);
      // The URL carries the position's getKey value in hex. This fragment receives both the loaded
      // list and any error.
      Utils.fetchAsync(ApiConfig.apiUrl + "/db/position/stats/" + Long.toHexString(position.getKey()), callback);
    } catch (Exception e) {
      // A failure while starting the fetch takes the same path as a failed request.
      onLoadError();
    }
  }

  @Override
  public final void onMovesLoaded(final ArrayList<MoveStat> moves) {
    // The list is stored before posting, so the handler reads it when the message runs.
    positionStats = moves;
    handler.sendEmptyMessage(1);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    // With no container nothing is inflated, and rootView stays null, so onResume skips its view
    // work.
    if (container == null) {
      return null;
    }

    rootView = inflater.inflate(R.layout.recycler_view, container, false);

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(llm);
    adapter = new PositionStatsAdapter(this);
    recyclerView.setAdapter(adapter);

    return rootView;
  }

  /**
   * Copies the loaded stats into the adapter's own list, then swaps the progress bar for the list.
   * It needs the views from onCreateView.
   */
  private void showStats() {
    adapter.entries.clear();
    adapter.entries.addAll(positionStats);
    adapter.notifyDataSetChanged();
    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
  }

  @Override
  public final void onLoadError() {
    handler.sendEmptyMessage(-1);
  }

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.db_position_stats, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Only the show-games item is handled here, and every item also goes on to the superclass.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_db_show_games:
        openGames(false);
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Replaces this screen with the game list for the same FEN and adds it to the back stack so Back
   * returns here. withPosition is passed on as "lastGamePosition".
   */
  final void openGames(boolean withPosition) {
    Fragment fragment = new DbPositionFragment();
    Bundle bundle = new Bundle();
    bundle.putString("fen", fen);
    bundle.putBoolean("lastGamePosition", withPosition);
    fragment.setArguments(bundle);
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.Fragment, fragment, "position_games");
    ft.addToBackStack("position_games");
    ft.commit();
  }

  @Override
  public final void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (recyclerView != null) {
      // Only the scroll position is saved; the stats are fetched again when the fragment is
      // created anew.
      savedState = recyclerView.getLayoutManager().onSaveInstanceState();
      state.putParcelable("position_stats_state", savedState);
    }
  }

  @Override
  public final void onViewStateRestored(Bundle state) {
    super.onViewStateRestored(state);
    if (state != null) {
      savedState = state.getParcelable("position_stats_state");
      recyclerView.getLayoutManager().onRestoreInstanceState(savedState);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Each resume shows the progress bar first. If stats have already arrived, for example on
    // return from a pushed screen, the list is shown at once.
    if(rootView != null) {
      ((DrawerActivity) getActivity()).updateNavigation(getString(R.string.menu_db_search_position), true);

      rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
      if(positionStats != null) {
        showStats();
      }
    }
  }
}
