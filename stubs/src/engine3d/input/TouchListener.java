package engine3d.input;

import java.util.HashMap;

/** Stand-in for the 3D engine (a renderer is not rebuilt): receives every pointer on the view, by pointer id, when one changes. */
public interface TouchListener {
	boolean handleTouch(HashMap<Integer, TouchPoint> touches);
}
