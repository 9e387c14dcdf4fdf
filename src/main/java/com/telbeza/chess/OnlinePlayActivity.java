/*
 * Shows an online chess game held by a background service and passes the user's actions to the
 * server. onStart starts and binds the service. Once both the binding and onResume have happened,
 * attachGame hands the service this activity's message handler and takes the ServerConnection
 * back. The refresh branch of onEngineMessage reads that connection to rebuild the board, names,
 * clocks and orientation, while moves, menu items and dialog answers go out as text commands.
 * While no game is in progress, the navigation callbacks step a local replayIndex through the
 * stored moves instead of asking the server.
 */
package com.telbeza.chess;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.chess.core.MoveHelper;
import com.chess.core.PgnWriter;
import com.telbeza.chess.fics.ChessClubConnection;
import com.telbeza.chess.fics.ServerConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class OnlinePlayActivity extends GameActivity implements DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener, GameEventListener {

	ServerConnection game;

	OnlineService service;

	OnlineDialogs dialogs;

	AlertDialog resignDialog, abortDialog, takebackDialog;

	/**
	 * moveInFlight is cleared once a move has been sent. showWhite records which side is drawn at
	 * the bottom and decides who the add-friend item targets. firstUpdate makes the first refresh
	 * call onMoveMade even when no move changed the board.
	 */
	boolean moveInFlight = false, showWhite = true, firstUpdate = true;

	/**
	 * -1 means the live or final position from the server. Any other value is the number of stored
	 * moves replayed from the start, so 0 shows the initial position.
	 */
	int replayIndex = -1;

	/**
	 * pendingConnect is set when onResume runs before the binding arrives, so that
	 * onServiceConnected performs the attach. serviceBound is reset in onStart and set by the
	 * binding callbacks.
	 */
	boolean pendingConnect = false, serviceBound = false;

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			OnlineService.LocalBinder localBinder = (OnlineService.LocalBinder) binder;
			service = localBinder.service;
			serviceBound = true;
			// Attaches here only if onResume already asked for it; otherwise onResume attaches
			// later. Either way the attach happens only after the service is known.
			if (pendingConnect)
				attachGame();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Stops the clock and maps the result string to a title: "1-0", "0-1" and "1/2-1/2" get their
	 * own text, and any other value falls back to the generic game info. A rematch button is
	 * offered only when the user was playing, not observing or examining.
	 */
	private void showGameResult() {
		boardController.stopClock();

		final String detail = game.gameResultDetail;
		int result = "1-0".equals(game.gameResult) ? R.string.endgame_white_wins
				: "0-1".equals(game.gameResult) ? R.string.endgame_black_wins
						: "1/2-1/2".equals(game.gameResult) ? R.string.endgame_draw
								: R.string.game_info;
		Snackbar s = Snackbar.make(findViewById(R.id.root), getString(result) + "\n" + detail, Snackbar.LENGTH_LONG);
		if (!(game.isIdle() || game.isExamining())) {
			View.OnClickListener rematchListener = new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					game.sendCommand("rematch");
				}
			};
			// sets the rematch action on the snackbar
			s.setAction(R.string.online_endgame_rematch, rematchListener);
		}
		s.show();
	}

	private void requestRefresh() {
		// Code 1001 is handled by the refresh branch of onEngineMessage. Posting it, rather than
		// calling that code directly, makes the rebuild run later on the handler's thread.
		messageHandler.sendEmptyMessage(1001);
	}

	@Override
	public final void onBackward() {
		if (game.isExamining()) {
			game.sendCommand("backward");
		} else if (game.isIdle()) {
			// The first step back from the live view starts one move before the end; for example,
			// with 40 moves, index 39 shows the position after 39 moves. With no moves the index
			// is clamped to 0, and at 0 further steps do nothing.
			if (replayIndex == -1) {
				replayIndex = game.moveCount - 1;
				if (replayIndex < 0)
					replayIndex = 0;
			} else if (replayIndex > 0) {
				--replayIndex;
			}
			requestRefresh();
		} else {
			// During a game in progress, stepping back asks the user for a takeback instead of
			// browsing.
			takebackDialog.show();
		}
	}

	@Override
	public final void onMove(int status) {
		// Posts the move as message 1 with its bits in arg1, so that sending it and updating the
		// board happen in onEngineMessage on the handler thread.
		messageHandler.sendMessage(Message.obtain(messageHandler, 1, status, 0));
	}

	@Override
	public final void onEngineMessage(Message msg) {
		if (game == null)
			return;

		// A connection in state 0 closes the activity, whatever message arrived.
		if (game.connectionState == 0) {
			finish();
			return;
		}

		switch (msg.what) {
			case 2:
				service.disconnect();
				finish();
				break;
			case 1000: {
				// Dropping the cached popup makes onMenuAction rebuild it for the new connection
				// state.
				menuView = null;
				int error = (Integer) msg.obj;
				switch (error) {
					case 4:
						finish();
						break;
					case -1:
						dialogs.showConnectError();
						break;
					case 6: {
						showGameResult();
						if (prefs.getBoolean("online_save_pgn", false) && !game.isIdle() && !game.isExamining()) {
							String pgnFilename = prefs.getString("online_save_pgn_file", "online_games.pgn");
							PgnWriter writer = new PgnWriter();
							String site = game.host;
							String whiteSuffix = "";
							String blackSuffix = "";
							// For a guest login, the side whose name matches the user is tagged "
							// (Player)" in the saved PGN; when neither name matches, both names
							// are left unchanged.
							if (game.guestLogin) {
								if (boardController.player1Name.equals(game.username)) {
									whiteSuffix = " (Player)";
								} else if (boardController.player2Name.equals(game.username)) {
									blackSuffix = " (Player)";
								}
							}
							String pgnText = writer.write(position, boardController.player1Name + whiteSuffix,
									boardController.player2Name + blackSuffix, site, game.gameResult);
							// The games are appended to one file in external storage, and an
							// existing file gets a blank line before the new game. IOException is
							// only logged, so a failed save leaves the game shown normally.
							File f = new File(Environment.getExternalStorageDirectory(), pgnFilename);
							try {
								boolean newFile = true;
								if (!f.exists()) {
									f.createNewFile();
								} else {
									newFile = false;
								}
								try (FileWriter fw = new FileWriter(f, true)) {
									if (!newFile)
										fw.append("\n\n");
									fw.append(pgnText);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
				break;
			}
			case 1: {
				int move = msg.arg1;
				game.sendMove(move);
				position.goToMove(move);
				// Legality checking in onMoveMade is on only for non-variant games.
				onMoveMade(position, move, !game.variant);
				moveInFlight = false;
				break;
			}
			case 1002:
				dialogs.showPendingOffer();
				break;
			case 1003:
				dialogs.showFinger();
				break;
			case 1008:
				dialogs.showChat();
				break;
			case 100:
			case 1001: {
				// Occupied squares before the update are kept so the board change can be detected
				// further down.
				long whiteDests = position.getWhites();
				long blackDests = position.getBlacks();

				int moveBits = 0;
				int blackSeconds = game.gameTime;
				int whiteSeconds = game.gameTime;

				boolean replaySuccessful = false;
				// replays the stored moves up to the selected index
				if (game.isIdle() && replayIndex != -1) {
					try {
						position.newGame();
						// For example, with replayIndex 3, moves 0, 1 and 2 are played by white,
						// black and white, so whiteSeconds becomes moveTimes[2] and blackSeconds
						// becomes moveTimes[1]. A side that has not moved keeps gameTime. Any
						// failure in parsing returns to the live view.
						for (int i = 0; i < replayIndex; ++i) {
							moveBits = MoveHelper.toValue(position, game.moveStrings[i], true);
							if (position.isWhiteToMove()) {
								whiteSeconds = game.moveTimes[i];
							} else {
								blackSeconds = game.moveTimes[i];
							}
							position.goToMove(moveBits);
						}
						replaySuccessful = true;
					} catch (Exception e) {
						e.printStackTrace();
						replayIndex = -1;
					}
				}

				// Falls back to the server's FEN when not replaying or when the replay failed.
				// With a null FEN the board keeps its current position.
				if (!replaySuccessful && game.fen != null) {
					moveBits = game.lastMoveBits;
					position.setFen(game.fen, game.lastMoveSan);
				}

				boardController.player1Name = game.whiteName;
				boardController.player2Name = game.blackName;

				boardController.player1Info = (game.whiteName != null) ? game.variables.get(game.whiteName) : null;
				boardController.player2Info = (game.blackName != null) ? game.variables.get(game.blackName) : null;

				boardController.player1Title = (game.whiteName != null) ? game.settings.get(game.whiteName) : null;
				boardController.player2Title = (game.blackName != null) ? game.settings.get(game.blackName) : null;

				// Only serverType 2 connections are ChessClubConnection, whose userInfo map
				// supplies country codes; other servers clear them.
				if (game.serverType == 2) {
					ChessClubConnection chessClubConnection = (ChessClubConnection) game;
					boardController.country1Code = ((chessClubConnection.whiteName != null) && chessClubConnection.userInfo.containsKey(chessClubConnection.whiteName)) ? chessClubConnection.userInfo
							.get(chessClubConnection.whiteName) : null;
					boardController.country2Code = ((chessClubConnection.blackName != null) && chessClubConnection.userInfo.containsKey(chessClubConnection.blackName)) ? chessClubConnection.userInfo
							.get(chessClubConnection.blackName) : null;
				} else {
					boardController.country1Code = null;
					boardController.country2Code = null;
				}

				// Relation 1 puts the side to move at the bottom and relation -1 the other side.
				// Otherwise the user's side goes at the bottom, with white as the default unless
				// the user is black. With no username, the previous orientation stays.
				if (game.relation == 1) {
					showWhite = position.isWhiteToMove();
				} else if (game.relation == -1) {
					showWhite = !position.isWhiteToMove();
				} else if (game.username != null) {
					showWhite = !game.username.equals(game.blackName);
				}

				boardController.setWhiteAtBottom(showWhite);
				// The clock stays off while examining or once the connection is in state 6.
				boardController.timerEnabled = !(game.isExamining() || game.connectionState == 6);
				boardController.stopClock();

				// Replay clocks come from the stored per-move seconds; the live view uses the
				// server clocks. Both are converted to milliseconds.
				if (replayIndex != -1) {
					boardController.whiteTime = whiteSeconds * 1000;
					boardController.blackTime = blackSeconds * 1000;
				} else {
					boardController.whiteTime = game.whiteClock * 1000;
					boardController.blackTime = game.blackClock * 1000;
				}

				// The clock start is taken from the server only in state 5 with the clock running, and
				// never while replaying.
				if ((game.connectionState == 5) && game.clockRunning && replayIndex == -1)
					boardController.clockStartMillis = game.lastStyleTime;

				boardController.setPosition(position.getFen(), moveBits, game.relation > 0, !game.isIdle());
				boardController.checkLegality = !game.variant;
				boardController.kingPromotion = game.kingPromotion;
				// Announces the move only on the first refresh, or when there is a last move and
				// the occupied squares differ from before. Repeated refreshes of the same position
				// therefore do not announce it again.
				if (firstUpdate || ((moveBits != 0) && ((whiteDests | blackDests) != ((position.getWhites()) | (position.getBlacks()))))) {
					onMoveMade(position, moveBits, game.variant ? false : true);
					firstUpdate = false;
				}

				// Analysis is switched off while the user plays a live game; in other states only
				// the opening lookup runs.
				if (analysisOn) {
					if (!game.isIdle() && !game.isExamining())
						toggleAnalysis();
					else
						lookupOpening();
				}

				break;
			}
		}
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		boolean dealt = true;
		if (item.getItemId() == R.id.menu_online_resign) {
			resignDialog.show();
		} else if (item.getItemId() == R.id.menu_online_offer_abort) {
			abortDialog.show();
		} else if (item.getItemId() == R.id.menu_online_offer_draw) {
			game.sendCommand("draw");
		} else if (item.getItemId() == R.id.menu_online_offers) {
			dialogs.showOffersList();
		} else if (item.getItemId() == R.id.menu_online_chat) {
			// Chat uses channel "-1", which is joined first and then passed to the chat screen.
			game.joinChannel("-1");
			Intent intent = new Intent(getApplicationContext(), OnlineChatActivity.class);
			intent.putExtra("chattingWith", "-1");
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_online_console) {
			startActivity(new Intent(getApplicationContext(), OnlineConsoleActivity.class));
		} else if (item.getItemId() == R.id.menu_online_disconnect) {
			messageHandler.sendEmptyMessage(2);
		} else if (item.getItemId() == R.id.menu_follow_white) {
			// Sending unfollow first leaves at most one player followed.
			game.sendCommand("unfollow");
			game.sendCommand("follow " + game.whiteName);
		} else if (item.getItemId() == R.id.menu_follow_black) {
			game.sendCommand("unfollow");
			game.sendCommand("follow " + game.blackName);
		} else if (item.getItemId() == R.id.menu_rematch) {
			game.sendCommand("rematch");
		} else if (item.getItemId() == R.id.menu_add_friend) {
			// The friend request targets the player at the top, the opponent of the bottom side:
			// black when white is at the bottom.
			game.sendCommand("+notify " + (showWhite ? game.blackName : game.whiteName));
		} else if (item.getItemId() == R.id.menu_examine) {
			// serverType 1 examines with "exl"; every other server gets "examine -1".
			if (game.serverType == 1) {
				game.sendCommand("exl");
			} else {
				game.sendCommand("examine -1");
			}
		} else {
			dealt = super.onMenuItemClick(item);
		}
		return dealt;
	}

	@Override
	public final void onToStart() {
		if (game.isExamining()) {
			// In examine mode the server is asked to go 999 moves back; when idle, the start is
			// shown locally with replayIndex 0.
			game.sendCommand("backward 999");
		} else if (game.isIdle()) {
			replayIndex = 0;
			requestRefresh();
		}
	}

	@Override
	public final void onForward() {
		if (game.isExamining()) {
			game.sendCommand("forward");
		} else if (game.isIdle()) {
			// Stepping past the last stored move returns to the live view (-1); at -1 forward only
			// refreshes.
			if (replayIndex != -1) {
				++replayIndex;
				if (replayIndex >= game.moveCount)
					replayIndex = -1;
			}
			requestRefresh();
		}
	}

	@Override
	public final void onToEnd() {
		if (game.isExamining()) {
			game.sendCommand("forward 999");
		} else if (game.isIdle()) {
			replayIndex = -1;
			requestRefresh();
		}
	}

	@Override
	public final void onExitKey() {
		// Leaving an observed or examined game stops it on the server, sets state 4, resets
		// relation to -99 and clears the player variables before closing. In a live game in state
		// 5, before move 3 the key offers an abort, otherwise a resignation, and the activity
		// stays open.
		if (game.isIdle() || game.isExamining()) {
			if (game.isIdle()) {
				game.sendCommand("unfollow");
				game.sendCommand("unobserve");
				game.setState(4);
			}
			if (game.isExamining()) {
				game.sendCommand("unexamine");
				game.setState(4);
			}
			game.relation = -99;
			game.variables.clear();
			finish();
		} else if (game.connectionState == 5) {
			if (game.moveNumber < 3) {
				abortDialog.show();
			} else {
				resignDialog.show();
			}
		} else {
			finish();
		}
	}

	@Override
	public final void onWhiteNameClick() {
		game.sendCommand("finger " + game.whiteName);
	}

	@Override
	public final void onBlackNameClick() {
		game.sendCommand("finger " + game.blackName);
	}

	/**
	 * Needs service to be non-null, so it is called only once bound. A stopping service closes the
	 * activity; otherwise server messages are routed here, the board is refreshed, a serverType 1
	 * idle game requests its move list, and a finished game in state 6 shows its result.
	 */
	public final void attachGame() {
		if (service.stopping) {
			finish();
		} else {
			service.handler = messageHandler;
			game = service.connect();
			dialogs.connection = game;
			requestRefresh();
			dialogs.showFinger();
			if (game.serverType == 1 && game.isIdle())
				game.sendCommand("moves");
			if (game.connectionState == 6)
				showGameResult();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// All three dialogs share this listener and are told apart by identity. For a takeback,
		// the positive button takes back a half-move and the neutral button sends "takeback 2".
		if (dialog.equals(resignDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				game.sendCommand("resign");
		} else if (dialog.equals(abortDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				game.sendCommand("abort");
		} else if (dialog.equals(takebackDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				game.sendCommand("takeback");
			else if (which == DialogInterface.BUTTON_NEUTRAL)
				game.sendCommand("takeback 2");
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Shows the start position until the first server refresh arrives.
	    boardController.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, false, false);
		boardController.clockAddsTime = false;
		dialogs = new OnlineDialogs();
		dialogs.init(this);
		// One builder is reused, and each create() takes the settings made so far. The takeback
		// buttons must be changed last so that resign and abort keep their yes/no buttons; the
		// takeback dialog keeps the "no" button as well.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
		dialogBuilder.setNegativeButton(R.string.dialog_no, this);
		dialogBuilder.setTitle(getResources().getString(R.string.online_resign_title));
		dialogBuilder.setMessage(R.string.online_resign_message);
		resignDialog = dialogBuilder.create();
		dialogBuilder.setTitle(getResources().getString(R.string.online_abort_title));
		dialogBuilder.setMessage(R.string.online_abort_message);
		abortDialog = dialogBuilder.create();
		dialogBuilder.setTitle(getResources().getString(R.string.online_takeback_title));
		dialogBuilder.setMessage(R.string.online_takeback_message);
		dialogBuilder.setPositiveButton(R.string.online_takeback_halfmove_button, this);
		dialogBuilder.setNeutralButton(R.string.online_takeback_move_button, this);
		takebackDialog = dialogBuilder.create();
    }

	@Override
    protected void onDestroy() {
	    dialogs.release();
	    super.onDestroy();
    }

	@Override
	public void onMenuAction(View v) {
		// The popup is built once and cached until menuView is cleared on a server error message.
		// Its items reflect the state at build time: follow items for an observed game that ended,
		// rematch, friend and examine items for a played game that ended, and the playing menu
		// during a game. Analysis and database search appear when idle or examining, and the
		// common menu is always appended.
		if (menuView == null) {
			menuView = new PopupMenu(this, v);
			MenuInflater inflater = menuView.getMenuInflater();
			if (game != null) {
				if (game.connectionState == 6) {
					if (game.isIdle()) {
						menuView.getMenu().add(0, R.id.menu_follow_white, 0,
								getString(R.string.online_follow_player).replace("{}", game.whiteName));
						menuView.getMenu().add(0, R.id.menu_follow_black, 0,
								getString(R.string.online_follow_player).replace("{}", game.blackName));
					} else if (!game.isExamining()) {
						menuView.getMenu().add(0, R.id.menu_rematch, 0, getString(R.string.online_endgame_rematch));
						menuView.getMenu().add(0, R.id.menu_add_friend, 0,
								getString(R.string.online_add_friend_player)
										.replace("{}", showWhite ? game.blackName : game.whiteName));
						menuView.getMenu().add(0, R.id.menu_examine, 0, getString(R.string.online_endgame_examine));
					}
				} else {
					if (!(game.isIdle() || game.isExamining()))
						inflater.inflate(R.menu.online_play_playing, menuView.getMenu());
				}
				if (game.isIdle() || game.isExamining()) {
					menuView.getMenu().add(0, R.id.menu_analysis, 0, R.string.menu_analysis);
					menuView.getMenu().add(0, R.id.menu_db_search_position, 0, R.string.menu_db_search_position);
				}
			}
			inflater.inflate(R.menu.online_play, menuView.getMenu());
			menuView.setOnMenuItemClickListener(this);
		}
		menuView.show();
	}

	@Override
    public void onPause() {
	    super.onPause();
	    // Clearing the handler stops the service posting to a paused activity; onResume attaches
	    // again.
	    if (service != null)
	    	service.handler = null;
    }

	@Override
    public void onResume() {
	    super.onResume();

		boardController.confirmMoves = prefs.getBoolean("online_confirm_moves", false);
		dialogs.showPopups = prefs.getBoolean("online_popups", true);

		// Attaches now if already bound; otherwise the binding callback does it.
		if (serviceBound) {
			pendingConnect = false;
			attachGame();
		} else {
			pendingConnect = true;
		}
    }

	@Override
    protected void onStart() {
	    super.onStart();

	    serviceBound = false;

		Intent serviceIntent = new Intent(this, ((BaseApplication) getApplication()).getServiceClass());
		// Starting the service before binding lets it keep running after this activity unbinds.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

	@Override
    protected void onStop() {
	    super.onStop();

		// Unbinds only when a binding was made; onStart resets the flag for the next cycle.
		if ((serviceConnection != null) && serviceBound)
			unbindService(serviceConnection);
    }
}
