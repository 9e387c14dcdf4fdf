package engine3d.input;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a pointer's view position and its action, 0 down, 1 move, 2 up. */
public class TouchPoint {
	public float x;
	public float y;
	public int action;
}
