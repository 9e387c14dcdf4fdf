/*
 * Shows a list of games and lets the user observe, examine or mail one. loadGames shows the
 * progress bar and either sends the command from the "command" argument or, with none, posts 1006
 * so the current list is shown at once. Message 1006 sets the title from model.listType and
 * model.listOwner and fills the adapter from model.historyGames. model.listType decides both what
 * a tap does and which server command examineOrObserve builds. loadGames runs on refreshModel and
 * on the refresh menu item.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeza.chess.fics.GameSummary;
import com.telbeza.chess.fics.GameSummaryAdapter;

public final class GameListFragment extends BaseFragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Set by onItemClick and read later by examineOrObserve and the mail action.
     */
    GameSummary selectedGame;
    View rootView;
    GameSummaryAdapter adapter;
    android.support.v7.app.AlertDialog gameDialog;

    private void loadGames() {
        // refreshModel can run before the view exists or with no model; then nothing is sent.
        if (rootView != null && model != null) {
            rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            rootView.findViewById(android.R.id.list).setVisibility(View.GONE);
            Bundle args = getArguments();
            if (args != null && args.containsKey("command")) {
                String command = args.getString("command");
                // Only history commands set the title here; message 1006 adds the owner's name
                // later.
                if (command.startsWith("history")) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar()
                            .setTitle(R.string.online_list_games_history);
                }
                model.sendCommand(command);
            } else {
                ((OnlineActivity) getActivity()).postMessage(1006);
            }
        }
    }

    private void examineOrObserve() {
        // For game number 12 the commands are "examine <owner> 12" for history, "observe 12" for
        // games, and "examine <owner> %12" for any other list type.
        if ("history".equals(model.listType)) {
            model.sendCommand("examine " + model.listOwner + " " + selectedGame.number);
        } else if ("games".equals(model.listType)) {
            Log.d("OnlineGameListFragment", "observe " + selectedGame.number);
            model.sendCommand("observe " + selectedGame.number);
        } else {
            Log.d("OnlineGameListFragment", "examine " + model.listOwner + " %" + selectedGame.number);
            model.sendCommand("examine " + model.listOwner + " %" + selectedGame.number);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.list, container, false);
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new GameSummaryAdapter(getActivity());
        listView.setAdapter(adapter);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle("-");
        builder.setItems(R.array.online_game_list_select, this);
        gameDialog = builder.create();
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
        // Messages can arrive before the view is built or the model is set; they are ignored until
        // then.
        if (rootView == null || adapter == null || model == null) {
            return;
        }

        switch (msg.what) {
            case 1006:
                // Other list types keep the current title.
                if ("history".equals(model.listType)) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                            getString(R.string.online_list_games_history) + " " + model.listOwner);
                } else if ("games".equals(model.listType)) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                            R.string.online_list_games);
                }
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                // Games come from model.historyGames for every list type.
                adapter.setGames(model.historyGames);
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
            loadGames();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void refreshModel() {
        super.refreshModel();
        loadGames();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (dialog.equals(gameDialog)) {
            // Indices match online_game_list_select: 0 examines or observes, 1 mails the game.
            switch (which) {
                case 0:
                    examineOrObserve();
                    break;
                case 1:
                    if ("history".equals(model.listType)) {
                        // History uses the plain number and other lists the "%" form, matching
                        // examineOrObserve; the emailed message is shown right after sending,
                        // without waiting for a reply.
                        model.sendCommand("mailstored " + model.listOwner +
                                " " + selectedGame.number);
                        ((OnlineActivity) getActivity()).online.showMessage(
                                getString(R.string.online_game_list_game_emailed));
                    } else {
                        model.sendCommand("mailstored " + model.listOwner +
                                " %" + selectedGame.number);
                        ((OnlineActivity) getActivity()).online.showMessage(
                                getString(R.string.online_game_list_game_emailed));
                    }
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            selectedGame = adapter.getGame(position);
            // In a games list a tap observes at once; other lists open the dialog first.
            if ("games".equals(model.listType)) {
                examineOrObserve();
            } else {
                gameDialog.setTitle(
                        selectedGame.whiteName + " - " + selectedGame.blackName);
                gameDialog.show();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (rootView != null) {
            // The back indicator is shown unless the arguments turn it off.
            boolean showBackIndicator = true;
            Bundle args = getArguments();
            if (args != null && args.containsKey("showBackIndicator")) {
                showBackIndicator = args.getBoolean("showBackIndicator");
            }
            ((DrawerActivity) getActivity()).updateNavigation(null, showBackIndicator);
            ((OnlineActivity) getActivity()).startGameSession(this, false, true, false);
        }
    }

    @Override
    public final void onDestroyView() {
        // The dialog reference goes with the view and is rebuilt in onCreateView.
        gameDialog = null;
        super.onDestroyView();
    }
}
