package com.telbeza.chess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import com.chessengine.core.bitboard.SquareBits;
import com.telbeza.chess.engine.EngineManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

/** Test helper: gives a board screen's 2D board its surface and touches its squares by name. */
public final class Boards {
	static ChessBoard2d board(GameActivity activity) {
		ChessBoard2d board = activity.boardController.board2d;
		// The host hands a surface to a SurfaceView; here the test does.
		board.surfaceChanged(board.getHolder(), 0, 480, 720);
		return board;
	}

	static void touch(ChessBoard2d board, int action, String square) {
		touch(board, action, SquareBits.fromAlgebraic(square));
	}

	/** Touches a square by index: 0 to 63 on the board, 64 to 75 the setup racks. */
	static void touch(ChessBoard2d board, int action, int i) {
		long t = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, action, board.squareX(i), board.squareY(i), 0));
		idle();
	}

	/** Drags the piece on one square to another, as a finger does. */
	static void drag(ChessBoard2d board, String from, String to) {
		touch(board, MotionEvent.ACTION_DOWN, from);
		touch(board, MotionEvent.ACTION_UP, to);
	}

	/** Starts a screen with the shared engine and the offline redo stack fresh. */
	static <T extends GameActivity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
		Field instance = EngineManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		OfflinePlayActivity.history.clear();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Offline play between two humans, from a position saved in preferences as the game. */
	static ActivityController<OfflinePlayActivity> play(String fen) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("opponent", "humans").putString("pgn", "[FEN \"" + fen + "\"]\n\n*").commit();
		return start(OfflinePlayActivity.class, null);
	}

	/** Picks an item of the screen's menu, opened by its menu button. */
	static void menu(GameActivity activity, int id) {
		activity.findViewById(R.id.MenuButton).performClick();
		activity.menuView.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		return condition.getAsBoolean();
	}
}
