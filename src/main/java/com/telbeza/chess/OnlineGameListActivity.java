/*
 * Lists games held by the server connection and turns a tapped row into a server command. Rows
 * come from connection.historyGames and are reloaded into the adapter whenever message 12 reaches
 * handleUiMessage, which server updates and the refresh button both send. On the "games" list a
 * tap observes at once. On other list types a dialog titled with the two players offers examining
 * (item 0) or mailing the stored game (item 1). connection.listType and listOwner decide which
 * command form is sent.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class OnlineGameListActivity extends OnlineActivity
		implements AdapterView.OnItemClickListener {

	AlertDialog actionDialog;

	com.telbeza.chess.fics.GameSummaryAdapter gameAdapter;

	com.telbeza.chess.fics.GameSummary selectedGame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameListShown = true;
		setContentView(R.layout.online_list_games);

		ListView list = (ListView) findViewById(R.id.GameList);
		list.setOnItemClickListener(this);
		gameAdapter = new com.telbeza.chess.fics.GameSummaryAdapter(getApplicationContext());
		list.setAdapter(gameAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("-");
		// The order of this array must match cases 0 and 1 in onDialogClick.
		builder.setItems(R.array.online_game_list_select, this);
		actionDialog = builder.create();
	}

	/**
	 * Examine or observe the game
	 */
	private void examineOrObserveGame() {
		// History entries are examined by owner and number, the live games list observes by number
		// alone, and any other list type puts "%" before the number; for example, owner x and
		// number 5 give "examine x %5".
		if ("history".equals(connection.listType)) {
			connection.sendCommand("examine " + connection.listOwner + " "
					+ selectedGame.number);
		} else if ("games".equals(connection.listType)) {
			Log.d("OnlineGameListActivity",
					"observe " + selectedGame.number);
			connection.sendCommand("observe " + selectedGame.number);
		} else {
			Log.d("OnlineGameListActivity",
					"examine " + connection.listOwner + " %"
							+ selectedGame.number);
			connection.sendCommand("examine " + connection.listOwner + " %"
					+ selectedGame.number);
		}
	}

	@Override
	public void onDestroy() {
		actionDialog = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int index, long id) {
		if (gameAdapter != null) {
			// Kept in a field so the dialog callback, which runs after this method returns, acts
			// on the same row.
			selectedGame = gameAdapter.getGame(index);
			if ("games".equals(connection.listType)) {
				examineOrObserveGame();
			} else {
				actionDialog.setTitle(selectedGame.whiteName + " - "
						+ selectedGame.blackName);
				actionDialog.show();
			}
		}
	}

	@Override
	public final void onDialogClick(DialogInterface dialog,
			int which) {
		// Only clicks from the action dialog are handled, and any item index other than 0 or 1
		// does nothing.
		if (dialog.equals(actionDialog)) {
			switch (which) {
			case 0:
				examineOrObserveGame();
				break;
			case 1:
				// Same split as examineOrObserveGame: history uses the user and number, other lists
				// the user plus "%" and number.
				if ("history".equals(connection.listType)) {
					connection.sendCommand("mailstored " + connection.listOwner + " "
							+ selectedGame.number);
					online.showMessage(getResources().getString(
									R.string.online_game_list_game_emailed));
				} else {
					connection.sendCommand("mailstored "
							+ connection
									.listOwner
							+ " %"
							+ selectedGame.number);
					online.showMessage(getResources().getString(
									R.string.online_game_list_game_emailed));
				}
				break;
			}
		}
	}

	@Override
	public final void onServerUpdate() {
		// Refresh the game list
		handler
				.sendMessage(Message.obtain(handler, 12));
	}

	@Override
	public final void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 12:
			// Message 12 reloads the adapter from the connection; server updates and the refresh
			// button both send it.
			gameAdapter
					.setGames(connection
							.historyGames);
		}
	}

	public void onRefreshAction(View v) {
		handler
				.sendMessage(Message.obtain(handler, 12));
	}
}
