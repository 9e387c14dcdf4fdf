package lib.ui.board;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import input.keys.BoardKeyListener;
import lib.touch.TouchListener;
import lib.touch.TouchPoint;

import java.util.HashMap;

/**
 * Stand-in for the board input library's controller (no registry serves it). It listens to a board
 * view and hands its touch events on as TouchPoint maps (action 0 down, 1 move, 2 up) and its key
 * events as the board key codes (1 up, 2 down, 3 left, 4 right, 5 and 13 select, 9 exit).
 */
public class BoardController implements View.OnTouchListener, View.OnKeyListener {
	TouchListener touchListener;
	BoardKeyListener keyListener;

	public BoardController(View view) {
		view.setOnTouchListener(this);
		view.setOnKeyListener(this);
	}

	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	public void setChessBoard(BoardKeyListener listener) {
		keyListener = listener;
	}

	/**
	 * The action of the pointer at index i: 0 if this event put it down, 2 if this event lifted
	 * it (or the gesture was cancelled), else 1.
	 */
	protected static int action(MotionEvent event, int i) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return 0;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			return 2;
		case MotionEvent.ACTION_POINTER_DOWN:
			return i == event.getActionIndex() ? 0 : 1;
		case MotionEvent.ACTION_POINTER_UP:
			return i == event.getActionIndex() ? 2 : 1;
		default:
			return 1;
		}
	}

	/** The board key code for an Android key code, or 0 for a key the board does not use. */
	protected static int boardKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return 5;
		case KeyEvent.KEYCODE_ENTER:
			return 13;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			return 9;
		default:
			return 0;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (touchListener == null)
			return false;
		HashMap<Integer, TouchPoint> pointers = new HashMap<Integer, TouchPoint>();
		for (int i = 0; i < event.getPointerCount(); i++) {
			TouchPoint point = new TouchPoint();
			point.x = (int) event.getX(i);
			point.y = (int) event.getY(i);
			point.action = action(event, i);
			pointers.put(event.getPointerId(i), point);
		}
		return touchListener.onPointersChanged(pointers);
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		int code = boardKey(keyCode);
		return event.getAction() == KeyEvent.ACTION_DOWN && code != 0 && keyListener != null
				&& keyListener.onKeyDown(code);
	}
}
