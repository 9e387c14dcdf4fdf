package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.chessengine.core.bitboard.SquareBits;

import engine3d.MathUtil;
import engine3d.MatrixUtil;
import engine3d.camera.Camera;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Board3dTest {
	/** Offline play with the preference board_3d on, its 3D view laid out and its camera placed. */
	static ChessBoardScreen start3d() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("board_3d", true).commit();
		ChessBoardScreen screen = Boards.start(OfflinePlayActivity.class, null).get().boardController.board3d;
		frames();
		return screen;
	}

	/** Lets the 3D view run its frames for a tenth of a second. */
	static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Touches the screen point where the camera shows board point (x, y), board units. */
	static void touch(ChessBoardScreen screen, int action, float x, float y) {
		Camera camera = screen.scene.camera;
		float[] matrix = new float[16], point = new float[4];
		MatrixUtil.multiply(camera.viewMatrix, camera.projectionMatrix, matrix);
		MatrixUtil.transform(matrix, new float[] { x, y, 0, 1 }, point);
		long t = SystemClock.uptimeMillis();
		screen.surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
				(point[0] / point[3] + 1) / 2 * camera.width, (1 - point[1] / point[3]) / 2 * camera.height, 0));
		Boards.idle();
	}

	/** Taps the centre of a square, white at the bottom. */
	static void tap(ChessBoardScreen screen, String name) {
		int square = SquareBits.fromAlgebraic(name);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			touch(screen, action, (7 - square % 8) * 10 + 5, square / 8 * 10 + 5);
	}

	@Test
	public void movesByTouchAndCursorKeysOnThe3dBoard() throws Exception {
		ChessBoardScreen screen = start3d();
		OfflinePlayActivity activity = (OfflinePlayActivity) screen.game.activity;
		assertEquals(activity.findViewById(R.id.root), screen.surfaceView.getParent());
		tap(screen, "e2");
		tap(screen, "e4");
		assertTrue(Boards.waitFor(() -> activity.position.endPly >= 1, 3000));
		assertTrue(activity.position.getMoveList().startsWith("e2e4"));

		GameController game = screen.game;
		int cursor = game.cursorSquare;
		screen.surfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		screen.surfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(cursor + 9, game.cursorSquare);
	}

	@Test
	public void picksTheSquareUnderATouchAsTheCameraTurns() throws Exception {
		ChessBoardScreen screen = start3d();
		GameController game = screen.game;
		for (String name : new String[] { "a1", "h8", "e4" }) {
			int square = SquareBits.fromAlgebraic(name);
			touch(screen, MotionEvent.ACTION_DOWN, (7 - square % 8) * 10 + 5, square / 8 * 10 + 5);
			assertEquals(name, square, game.touchDownSquare);
			touch(screen, MotionEvent.ACTION_UP, (7 - square % 8) * 10 + 5, square / 8 * 10 + 5);
		}
		// Off the board a press turns the camera instead of touching a square.
		touch(screen, MotionEvent.ACTION_DOWN, -5, 40);
		assertEquals(SquareBits.fromAlgebraic("e4"), game.touchDownSquare);
		touch(screen, MotionEvent.ACTION_UP, -5, 40);

		screen.cameraYaw = MathUtil.PI / 2;
		screen.cameraDirty = true;
		frames();
		// The point (2, 75) is near a8 and far from where a8 was on the screen before the turn.
		touch(screen, MotionEvent.ACTION_DOWN, 2, 75);
		assertEquals(SquareBits.fromAlgebraic("a8"), game.touchDownSquare);
	}
}
