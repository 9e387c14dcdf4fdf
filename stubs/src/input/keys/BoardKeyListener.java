package input.keys;

/**
 * Stand-in for the board input library's key listener (no registry serves it). Receives the
 * board key codes that BoardController translates from Android key events: 1 up, 2 down, 3 left,
 * 4 right, 5 and 13 select, 9 exit.
 */
public interface BoardKeyListener {
	boolean onKeyDown(int keyCode);
}
