/*
 * Shows one game from a PGN file or content URI and steps through its moves. onResume reads the
 * file, game number and move number back from preferences, then reads and parses that game on a
 * background thread and posts message 1, or -1 on failure. onEngineMessage handles those and every
 * navigation code, moving the shared position through MoveNavigator and copying it to the board
 * controller. Choices are written back to preferences on pause, on state save and whenever a new
 * source is picked.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.chess.engine.pgn.PgnGame;
import com.chess.engine.pgn.PgnParser;
import com.chess.engine.pgn.PgnReader;
import com.telbeza.chess.gamelist.MoveNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PgnActivity extends GameActivity implements DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener, GameEventListener {

	String pgnFilePath, pgnContentUri, pgnText;

	PgnGame pgnData;

	/**
	 * gameNumber selects the game passed to PgnReader.read; moveNumber counts the moves applied
	 * and is saved so the view can resume at that move.
	 */
	int gameNumber, moveNumber;

	Toast infoToast;

	AlertDialog playPositionDialog;

	ProgressDialog loadingDialog;

	boolean openedFromIntent = false;

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void showGameInfo() {
		if (pgnData != null) {
			// The toast is built once per loaded game and then reused; message 1 clears it so a
			// new game gets its own text.
			if (infoToast == null) {
				String event = pgnData.event;
				String site = Utils.nullToEmpty(pgnData.site);
				String date = Utils.nullToEmpty(pgnData.date);
				String round = pgnData.round;
				String result = pgnData.result;
				infoToast = Toast.makeText(getApplicationContext(), event + " " + site + "\n" + date + " " + round + "\n" + result,
						Toast.LENGTH_LONG);
				infoToast.setGravity(Gravity.TOP, 0, 0);
			}
			infoToast.show();
		}
	}

	/**
	 * Save current file
	 */
	private void savePreferences() {
		// Lets onResume reopen the same source, game and move; commit writes synchronously.
		SharedPreferences.Editor e = prefs.edit();
		e.putString("pgn_file", pgnFilePath);
		e.putString("pgn_content_uri", pgnContentUri);
		e.putInt("pgn_game_number", gameNumber);
		e.putInt("pgn_move_number", moveNumber);
		e.commit();
	}

	@Override
	public final void onBackward() {
		// Navigation only posts codes: 2 back, 3 forward, 4 start, 5 end. 6 starts play from the
		// position, 1 means a game was loaded and -1 means loading failed.
		messageHandler.sendEmptyMessage(2);
	}

	@Override
	public final void onMove(int move) {
	}

	@Override
	public final void onEngineMessage(Message msg) {
		if (msg.what == -1) {
			dismissLoading();
		} else if ((pgnData != null) && (position != null)) {
			int lastMoveBits = 0;
			boolean updateBoardController = false;

			switch (msg.what) {
				case 2:
					moveNumber = MoveNavigator.undoPreviousMove(position, pgnData, moveNumber);
					updateBoardController = true;
					break;
				case 3:
					moveNumber = MoveNavigator.playNextMove(position, pgnData, moveNumber);
					lastMoveBits = position.getLastMove();
					// Reaching the end of the move list shows the game info.
					if (moveNumber >= pgnData.moves.nodes.size())
						showGameInfo();
					updateBoardController = true;
					break;
				case 5:
					moveNumber = MoveNavigator.replayAllMoves(position, pgnData);
					lastMoveBits = position.getLastMove();
					updateBoardController = true;
					break;
				case 4:
					MoveNavigator.loadStartPosition(position, pgnData);
					moveNumber = 0;
					updateBoardController = true;
					break;
				case 6:
					// Returns early so the board is not refreshed for this code.
					saveAndStartOfflineGame();
					return;
				case 1:
					// After a load, replays up to the saved moveNumber so the user returns to
					// where they left off.
					MoveNavigator.replayMovesUpTo(position, pgnData, moveNumber);
					dismissLoading();
					updateBoardController = true;
					// A newly loaded game gets a toast of its own.
					infoToast = null;
					showGameInfo();
					break;
				default:
					break;
			}

			if (updateBoardController) {
				boardController.player1Name = pgnData.white;
				boardController.player2Name = pgnData.black;
				// A null or zero Elo is shown as empty text.
				boardController.player1Info = (pgnData.whiteElo == null || pgnData.whiteElo == 0) ? "" : String.valueOf(pgnData.whiteElo);
				boardController.player2Info = (pgnData.blackElo == null || pgnData.blackElo == 0) ? "" : String.valueOf(pgnData.blackElo);
				boardController.setPosition(position.getFen(), position.getLastMove(), false, false);
			}

			// Only forward and to-end steps set lastMoveBits, so stepping back, going to the start
			// or loading announces no move.
			if (lastMoveBits != 0)
				onMoveMade(position, lastMoveBits, true);

			if (analysisOn) {
				lookupOpening();
			}
		}
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		boolean dealt = true;
		if (item.getItemId() == R.id.menu_pgn_open) {
			startActivityForResult(new Intent(getApplicationContext(), FileManagerActivity.class), 1);
		} else if (item.getItemId() == R.id.menu_pgn_gamelist) {
			startActivityForResult(new Intent(getApplicationContext(), PgnGameListActivity.class), 2);
		} else if (item.getItemId() == R.id.menu_pgn_info) {
			showGameInfo();
		} else if (item.getItemId() == R.id.menu_pgn_play_position) {
			playPositionDialog.show();
		} else {
			dealt = super.onMenuItemClick(item);
		}
		return dealt;
	}

	@Override
	public final void onToStart() {
		messageHandler.sendEmptyMessage(4);
	}

	@Override
	public final void onForward() {
		messageHandler.sendEmptyMessage(3);
	}

	@Override
	public final void onToEnd() {
		messageHandler.sendEmptyMessage(5);
	}

	@Override
	public final void onExitKey() {
		finish();
	}

	@Override
	public final void onWhiteNameClick() {
	}

	@Override
	public final void onBlackNameClick() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					// A newly chosen file starts at game 0, move 0 and is saved at once, because
					// onResume runs after this and reloads the fields from preferences. The flag
					// makes that onResume open the game list.
					pgnFilePath = (String) data.getExtras().get("com.telbeza.file");
					pgnContentUri = null;
					this.gameNumber = 0;
					this.moveNumber = 0;
					savePreferences();
					openedFromIntent = true;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (playPositionDialog.equals(dialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				messageHandler.sendMessage(Message.obtain(messageHandler, 6));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Viewing a PGN needs no clocks: they are hidden and stopped, with white at the bottom.
		boardController.clockAlwaysRunning = true;
		boardController.showClocks = false;
		boardController.setWhiteAtBottom(true);
		boardController.stopClock();
		boardController.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, false, false);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
		dialogBuilder.setNegativeButton(R.string.dialog_no, this);
		dialogBuilder.setTitle(R.string.menu_problem_play_position);
		dialogBuilder.setMessage(R.string.problem_play_position);
		playPositionDialog = dialogBuilder.create();
		// A file scheme keeps the path and a content scheme keeps the URI string. Each is saved
		// before onResume reads preferences back, and the game list is opened next.
		if ((getIntent() != null) && (getIntent().getScheme() != null) && getIntent().getScheme().equals("file")) {
			pgnFilePath = getIntent().getData().getPath();
			pgnContentUri = null;
			this.gameNumber = 0;
			this.moveNumber = 0;
			savePreferences();
			openedFromIntent = true;
		}
		if ((getIntent() != null) && (getIntent().getScheme() != null) && getIntent().getScheme().equals("content")) {
			pgnContentUri = getIntent().getDataString();
			pgnFilePath = null;
			this.gameNumber = 0;
			this.moveNumber = 0;
			savePreferences();
			openedFromIntent = true;
		}
	}

	@Override
	public void onMenuAction(View v) {
		if (menuView == null) {
			menuView = new PopupMenu(this, v);
			MenuInflater i = menuView.getMenuInflater();
			i.inflate(R.menu.pgn, menuView.getMenu());
			menuView.setOnMenuItemClickListener(this);
		}
		menuView.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissLoading();
		savePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Preferences overwrite the fields, which is why every change of source is saved before
		// reaching here.
		if (prefs != null) {
			pgnFilePath = prefs.getString("pgn_file", null);
			pgnContentUri = prefs.getString("pgn_content_uri", null);
			gameNumber = prefs.getInt("pgn_game_number", 0);
			moveNumber = prefs.getInt("pgn_move_number", 0);
			boardController.whiteTime = 0;
			boardController.blackTime = 0;
			boardController.clockStartMillis = 0;
		}

		if (openedFromIntent) {
			startActivityForResult(new Intent(getApplicationContext(), PgnGameListActivity.class), 2);
			openedFromIntent = false;
		} else {
			loadingDialog = ProgressDialog.show(PgnActivity.this, "", getResources().getText(R.string.loading), true, true);
			// The source is read off the main thread: a file path is preferred, otherwise the
			// content URI is used. The parsed game is handed over through message 1, and any
			// exception only dismisses the loading dialog via message -1.
			new Thread(new Runnable() {
				@Override
				public final void run() {
					try {
						InputStream is = null;
						if (pgnFilePath != null) {
							is = new FileInputStream(new File(pgnFilePath));
						} else {
							Uri contentUri = Uri.parse(pgnContentUri);
							is = getContentResolver().openInputStream(contentUri);
						}
						pgnText = PgnReader.read(is, gameNumber);
						pgnData = PgnParser.parse(pgnText);
						messageHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						messageHandler.sendEmptyMessage(-1);
					}
				}
			}).start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savePreferences();
	}
}
