package lib.touch;

/**
 * Stand-in for the board input library's touch point (no registry serves it): a pointer's view
 * position and its action, 0 down, 1 move, 2 up.
 */
public class TouchPoint {
	public int x;
	public int y;
	public int action;
}
