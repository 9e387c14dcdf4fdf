package engine3d.view.control;

import android.view.MotionEvent;
import android.view.View;

import engine3d.input.TouchListener;
import engine3d.input.TouchPoint;
import engine3d.view.GameSurfaceView;
import input.keys.BoardKeyListener;

import java.util.HashMap;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt): the input controller of a GameSurfaceView, the 3D twin of the board
 * library's BoardController (whose translation it shares). Touches reach the screen as TouchPoint
 * maps (action 0 down, 1 move, 2 up); keys reach the game as the board key codes.
 */
public class BoardController extends lib.ui.board.BoardController {
	TouchListener screen;

	public BoardController(GameSurfaceView view) {
		super(view);
	}

	public void setScreen(TouchListener screen) {
		this.screen = screen;
	}

	public void setGame(BoardKeyListener game) {
		setChessBoard(game);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (screen == null)
			return false;
		HashMap<Integer, TouchPoint> touches = new HashMap<Integer, TouchPoint>();
		for (int i = 0; i < event.getPointerCount(); i++) {
			TouchPoint touch = new TouchPoint();
			touch.x = event.getX(i);
			touch.y = event.getY(i);
			touch.action = action(event, i);
			touches.put(event.getPointerId(i), touch);
		}
		return screen.handleTouch(touches);
	}
}
