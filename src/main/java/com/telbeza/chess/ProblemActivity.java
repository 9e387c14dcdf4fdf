package com.telbeza.chess;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chess.engine.pgn.PgnGame;
import com.chess.engine.pgn.PgnParser;
import com.chess.engine.pgn.PgnReader;
import com.telbeza.chess.gamelist.MoveNavigator;

import java.io.InputStream;

/**
 * Shows problems from the bundled PGN resources, checks the user's moves against the main line,
 * and can play the solution.
 */
public class ProblemActivity extends GameActivity implements
		DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener,
		GameEventListener {
	static final String TAG = ProblemActivity.class.getSimpleName();

	PgnGame problem;
	ProgressDialog progressDialog;
	
	String problemPgn;
	String problemInfo;
	int problemNumber;
	int problemCount;
	boolean playMode;
	boolean showInfo;

	// 0: loading, 1: waiting for the user, 2: playing the solution, 3: solution finished
	int state;
	int currentMove = 0;
	
	AlertDialog playPositionDialog, goToProblemDialog;
	View goToProblemView;
	
	/**
	 * Posts the next solution step either at once or 1.5 seconds later. It does nothing outside
	 * state 2.
	 */
	private void scheduleStep(boolean now) {
		if (state == 2) {
			if (now)
				messageHandler.sendMessage(Message
						.obtain(messageHandler, 3));
			else
				messageHandler.sendMessageAtTime(Message.obtain(messageHandler,
						3), SystemClock.uptimeMillis() + 1500L);
		}
	}

	/**
	 * Pending step messages are removed first so a queued step cannot play after the state
	 * changes.
	 */
	private void setState(int newState) {
		messageHandler.removeMessages(3);
		state = newState;
	}

	private void showInfoToast() {
		Toast toast = Toast.makeText(getApplicationContext(), problemInfo,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	/**
	 * Keeps the current problem's PGN and clocks so onResume can show it again without rereading
	 * the resource.
	 */
	private void savePreferences() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("problemPgn", problemPgn);
		editor.putString("problemLevel", prefs.getString("problem_level", "easy"));
		editor.putLong("problemWhiteTime", boardController.whiteTime);
		editor.putLong("problemBlackTime", boardController.blackTime);
		editor.putLong("problemLastTime", boardController.clockStartMillis);
		editor.commit();
	}
	
	@Override
	public final void onBackward() {
		messageHandler.sendEmptyMessage(7);
	}

	@Override
	public final void onToStart() {
		messageHandler.sendEmptyMessage(9);
	}

	@Override
	public final void onMove(int move) {
		messageHandler.sendMessage(Message.obtain(messageHandler, 1, move, 0));
	}

	@Override
	public final void onForward() {
		messageHandler.sendEmptyMessage(8);
	}

	@Override
	public final void onToEnd() {
		messageHandler.sendEmptyMessage(10);
	}

	@Override
	public final void onExitKey() {
		boardController.stopClock();
		finish();
	}

	@Override
	public final void onWhiteNameClick() {
	}

	@Override
	public final void onBlackNameClick() {
	}

	@Override
	public final void onEngineMessage(Message m) {
		// A non-zero value is passed to onMoveMade after the board is redrawn.
		int moveMade = 0;
		switch (m.what) {
		case 1: // move played by the user
			// Moves made after the main line is used up are ignored.
			if (currentMove < problem.moves.nodes.size()) {
				moveMade = m.arg1;
				// Only the expected move is played. The played move is then read back from the
				// position.
				if (m.arg1 == MoveNavigator.getNextMoveValue(position, problem, currentMove)) {
					showMessage(R.string.problem_right);
					currentMove = MoveNavigator.playNextMove(position, problem, currentMove);
					moveMade = position.getLastMove();
					// In play mode the rest of the line is replayed one move every 1.5 seconds.
					if (playMode) {
						state = 2;
						scheduleStep(false);
					}
				} else {
					showMessage(R.string.problem_not_right);
				}
			}
			break;
		case 2: // play the solution from the start
			setState(2);
			currentMove = MoveNavigator.loadStartPosition(position, problem);
			scheduleStep(true);
			break;
		case 3: // next step of the solution
			// Stops at the end of the main line. When that point is reached, or playback was
			// interrupted, the state becomes 3.
			if (state == 2 && currentMove < problem.moves.nodes.size()) {
				currentMove = MoveNavigator.playNextMove(position, problem, currentMove);
				moveMade = position.getLastMove();
				scheduleStep(false);
			} else {
				state = 3;
			}
			break;
		case 9: // go to the start
			setState(1);
			currentMove = MoveNavigator.loadStartPosition(position, problem);
			break;
		case 7: // go back one move
			setState(1);
			currentMove = MoveNavigator.undoPreviousMove(position, problem, currentMove);
			break;
		case 8: // go forward one move
			setState(1);
			currentMove = MoveNavigator.playNextMove(position, problem, currentMove);
			moveMade = position.getLastMove();
			break;
		case 10: // go to the end
			setState(1);
			currentMove = MoveNavigator.replayAllMoves(position, problem);
			break;
		case 11: // play a game from this position
			saveAndStartOfflineGame();
			return;
		case 5: // go to the chosen problem number
		case 4: // next problem
			// Message 5 loads problemNumber as it is already set. Message 4 advances to the next
			// problem first.
			setState(0);
			progressDialog.show();
			if (m.what != 5) {
				problemNumber += 1;
			}
			progressDialog.show();
			String level = prefs.getString("problem_level", "easy");
			String key = null;
			int raw = 0;
			if ("medium".equals(level)) {
				key = "problem_number_medium";
				raw = R.raw.problems_medium;
				problemCount = 928;
			} else if ("hard".equals(level)) {
				key = "problem_number_hard";
				raw = R.raw.problems_hard;
				problemCount = 1666;
			} else {
				key = "problem_number_easy";
				raw = R.raw.problems_easy;
				problemCount = 311;
			}
			// Numbers wrap around. At the easy level, 312 becomes 1, and 0 or below becomes 311.
			if (problemNumber <= 0)
				problemNumber = problemCount;
			if (problemNumber > problemCount)
				problemNumber = 1;

			SharedPreferences.Editor editor = prefs.edit();
			// Each level keeps its own saved problem number.
			editor.putInt(key, problemNumber);
			editor.commit();

			try (InputStream in = getResources().openRawResource(raw)) {
				// Problem numbers start at 1, so the game index passed here is one less.
				problemPgn = PgnReader.read(in, problemNumber - 1);
			} catch(Exception e) {
				e.printStackTrace();
			}

			boardController.startClock();
			// falls through to load the problem, which starts it at its first move
		case 6: // load the current problem
			setState(1);
			problem = PgnParser.parse(problemPgn);
			position.setFen(problem.fen, null);
			currentMove = 0;
			boardController.player1Name = problem.white;
			boardController.player2Name = problem.black;
			// The side to move is shown at the bottom.
			boardController.setWhiteAtBottom(position.isWhiteToMove());
			{
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.problem_number)).append(" ").append(problemNumber).append("\n");

				sb.append(problem.white).append(" - ").append(problem.black).append("\n");

				sb.append(Utils.nullToEmpty(problem.event)).append(" ");
				sb.append(Utils.nullToEmpty(problem.site)).append("\n");
				sb.append(Utils.nullToEmpty(problem.date)).append(" ");
				sb.append(problem.round).append("\n");
				// The goal text depends on the result and the side to move. Any other combination
				// gets a generic prompt.
				if ("1-0".equals(problem.result) && position.isWhiteToMove()) {
					sb.append(getResources().getText(R.string.problem_white_win).toString());
				} else if ("0-1".equals(problem.result) && !position.isWhiteToMove()) {
					sb.append(getResources().getText(R.string.problem_black_win).toString());
				} else if ("1/2-1/2".equals(problem.result) && position.isWhiteToMove()) {
					sb.append(getResources().getText(R.string.problem_white_draw).toString());
				} else if ("1/2-1/2".equals(problem.result) && !position.isWhiteToMove()) {
					sb.append(getResources().getText(R.string.problem_black_draw).toString());
				} else {
					sb.append("Find Best Move");
				}
				sb.append("\n").append(getResources().getText(R.string.problem_find).toString());
				problemInfo = sb.toString();
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (showInfo) {
				showInfoToast();
			}
			break;
		}

		boardController.stopClock();
		// The user can move pieces only while the activity waits for a move.
		boardController.setPosition(position.getFen(), position.getLastMove(), 
			(state == 1), true);
		// The move clock restarts each time the activity waits for the user.
		if (state == 1) {
			boardController.clockStartMillis = System.currentTimeMillis();
		}

		if (moveMade != 0) {
			onMoveMade(position, moveMade, true);
		}
		if (analysisOn) {
			lookupOpening();
		}
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_problem_next) {
			messageHandler.sendMessage(
				Message.obtain(messageHandler, 4));
		} else if (item.getItemId() == R.id.menu_problem_go) {
			TextView textView = ((TextView) goToProblemView.findViewById(R.id.GoToProblemText));
			textView.setText(getString(R.string.problem_number) + " (1-" + problemCount + ")");
			EditText editText = ((EditText) goToProblemView.findViewById(R.id.ProblemNumber));
			editText.setText(String.valueOf(problemNumber));
			goToProblemDialog.show();
		} else if (item.getItemId() == R.id.menu_problem_show) {
			showInfoToast();
		} else if (item.getItemId() == R.id.menu_problem_solution) {
			messageHandler.sendMessage(
				Message.obtain(messageHandler, 2));
		} else if (item.getItemId() == R.id.menu_problem_play_position) {
			playPositionDialog.show();
		} else {
			return super.onMenuItemClick(item);
		}
		return true;
	}

	@Override
	public void onClick(DialogInterface di, int which) {
		if (playPositionDialog.equals(di) && which == DialogInterface.BUTTON_POSITIVE) {
			messageHandler.sendMessage(
				Message.obtain(messageHandler, 11));
		}
		if (goToProblemDialog.equals(di) && which == DialogInterface.BUTTON_POSITIVE) {
			try {
				// On unparseable input the previous number is kept. The problem still reloads, and
				// the wrap rules above bring any out-of-range number back into 1..problemCount.
				problemNumber = Integer.valueOf(((EditText) goToProblemView.findViewById(R.id.ProblemNumber))
					.getText().toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			messageHandler.sendMessage(
				Message.obtain(messageHandler, 5));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		progressDialog.show();

		// Stays in the loading state until onResume posts message 5 or 6.
		state = 0;

		boardController.problemBoard = true;
		// The start position is shown until the first problem has loaded.
		boardController.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, false, true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(R.string.menu_problem_play_position);
		builder.setMessage(R.string.problem_play_position);
		playPositionDialog = builder.create();

		goToProblemView = LayoutInflater.from(this).inflate(R.layout.problem_go, null);
		builder.setView(goToProblemView);
		builder.setMessage(null);
		builder.setTitle(R.string.menu_problem_go);
		goToProblemDialog = builder.create();
	}

	@Override
	public void onMenuAction(View v) {
		if (menuView == null) {
			menuView = new PopupMenu(this, v);
			menuView.getMenuInflater().inflate(R.menu.problem, menuView.getMenu());
			menuView.setOnMenuItemClickListener(this);
		}
		menuView.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Pausing stops solution playback and cancels any queued step.
		setState(1);
		savePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (prefs != null) {
			problemPgn = prefs.getString("problemPgn", null);
			boardController.whiteTime = prefs.getLong("problemWhiteTime", 0L);
			boardController.blackTime = prefs.getLong("problemBlackTime", 0L);
			boardController.clockStartMillis = prefs.getLong("problemLastTime", 0L);
			playMode = prefs.getBoolean("problem_play", true);
			showInfo = prefs.getBoolean("problem_show_info", true);

			String level = prefs.getString("problem_level", "easy");
			String key = null;
			if ("medium".equals(level)) {
				key = "problem_number_medium";
				problemCount = 928;
			} else if ("hard".equals(level)) {
				key = "problem_number_hard";
				problemCount = 1666;
			} else {
				key = "problem_number_easy";
				problemCount = 311;
			}
			// A level with no saved number starts at problem 1.
			problemNumber = prefs.getInt(key, 1);
			// After a level change the saved problem is the old level's: the new level's is read.
			if (!level.equals(prefs.getString("problemLevel", level)))
				problemPgn = null;
		}
		
		// With no saved PGN, the problem is read from the resource. Otherwise the saved problem is
		// shown again.
		if (problemPgn == null)
			messageHandler.sendMessage(
				Message.obtain(messageHandler, 5));
		else
			messageHandler.sendMessage(
				Message.obtain(messageHandler, 6));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savePreferences();
	}
}
