package lib.touch;

import java.util.HashMap;

/**
 * Stand-in for the board input library's touch listener (no registry serves it). Receives every
 * pointer on the view, keyed by pointer id, each time one of them changes.
 */
public interface TouchListener {
	boolean onPointersChanged(HashMap<Integer, TouchPoint> pointers);
}
