/*
 * Plays offline against the built-in engine and checks the new game dialog. The first test plays a
 * move and waits for the engine's reply. It then steps back and forward one move and to either
 * end, and destroys the screen to see a new one restore the game. The second test sets opponent,
 * Elo, level and Chess960 in the dialog. It reads the result from the position, the board
 * controller and the shared EngineManager.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.telbeza.chess.engine.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayTest {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	@Test
	public void playsTheBuiltInEngineStepsThroughAndKeepsTheGame() throws Exception {
		ActivityController<OfflinePlayActivity> controller = Boards.start(OfflinePlayActivity.class, null);
		OfflinePlayActivity activity = controller.get();
		ChessBoard2d board = Boards.board(activity);
		Boards.drag(board, "e2", "e4");
		// By default the engine plays black, at the level of one second a move.
		assertTrue(Boards.waitFor(() -> activity.position.endPly == 2, 2500));
		String game = activity.position.getMoveList();
		assertTrue(game.startsWith("e2e4 "));
		// The position model and the board controller must agree after the engine's move.
		assertEquals(activity.position.getFen(), activity.boardController.getFen());

		View back = activity.findViewById(R.id.LeftButton), forward = activity.findViewById(R.id.RightButton);
		back.performClick();
		Boards.idle();
		// Against the engine a take-back returns to the user's turn.
		assertEquals("", activity.position.getMoveList());
		forward.performClick();
		Boards.idle();
		assertEquals(game, activity.position.getMoveList());
		// A long press on back shows the start position but keeps the moves, so a long press on
		// forward brings the whole game back.
		back.performLongClick();
		Boards.idle();
		assertEquals(START, activity.boardController.getFen());
		forward.performLongClick();
		Boards.idle();
		assertEquals(game, activity.position.getMoveList());

		controller.pause().stop().destroy();
		// Boards.start clears the static redo history and the engine instance, so the moves must
		// come from the game saved while the screen was destroyed.
		OfflinePlayActivity again = Boards.start(OfflinePlayActivity.class, null).get();
		assertEquals(game, again.position.getMoveList());
	}

	@Test
	public void newGameDialogSetsOpponentEloLevelAndVariant() throws Exception {
		OfflinePlayActivity activity = Boards.start(OfflinePlayActivity.class, null).get();
		Boards.menu(activity, R.id.menu_new);
		View view = activity.newGameView;
		((Spinner) view.findViewById(R.id.NewGameOpponent)).setSelection(1); // the engine has white
		Spinner elo = view.findViewById(R.id.NewGameElo);
		// The built-in engine plays from 500 to 2100 Elo.
		assertEquals(View.VISIBLE, elo.getVisibility());
		elo.setSelection(0);
		((Spinner) view.findViewById(R.id.NewGameLevel)).setSelection(1);
		((Spinner) view.findViewById(R.id.Variant)).setSelection(1);
		// One Chess960 start in 960 is the standard one.
		for (int i = 0; i < 3 && (i == 0 || START.equals(activity.position.fen)); i++)
			Boards.click(activity.newGameDialog, DialogInterface.BUTTON_POSITIVE);
		// A random Chess960 start can be the standard one, so the dialog is confirmed up to three
		// times. It is confirmed at least once, and afterwards the position must differ.
		assertNotEquals(START, activity.position.fen);
		EngineManager engine = EngineManager.getInstance(activity);
		// Elo item 0 gives the lowest strength, 500, and level item 1 a move time of 2000
		// milliseconds.
		assertEquals(500, engine.moveOptions.elo);
		assertEquals(2000, engine.moveLimits.moveTime);
		assertEquals(activity.getString(R.string.player_android), activity.boardController.player1Name);
		// With the engine on white, its first move comes without any user input.
		assertTrue(Boards.waitFor(() -> activity.position.endPly == 1, 5000));
	}
}
