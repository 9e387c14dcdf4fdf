/*
 * Turns on analysis in offline play and checks three things: its dialog shows an evaluation with
 * white ahead and a legal first move, it follows the board after a move, and the search stops when
 * analysis is turned off.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.chess.core.MoveHelper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
	/**
	 * An evaluation (signed, with M for a mate, or 0.0), then a colon and the line's first move.
	 */
	static final Pattern LINE = Pattern.compile("([+-]M?[0-9.]+|0\\.0): (\\S+)");

	/**
	 * Whether the analysis shows white ahead and a line whose first move is legal in the position
	 * on the board.
	 */
	static boolean showsLineFor(GameActivity activity) {
		if (activity.alertDialog == null || !activity.alertDialog.isShowing())
			return false;
		Matcher m = LINE.matcher(((TextView) activity.alertDialog.findViewById(android.R.id.message)).getText());
		return m.find() && m.group(1).startsWith("+") && MoveHelper.toValue(activity.position, m.group(2), true) != 0;
	}

	/**
	 * Scans every live thread's stack for a Searcher frame, to tell whether a search is running.
	 */
	static boolean searching() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith("com.chess.core.search.Searcher")));
	}

	@Test
	public void showsEvaluationAndLineThatFollowTheBoardUntilTurnedOff() throws Exception {
		// White is a queen up, whichever side is to move.
		OfflinePlayActivity activity = Boards.play("4k3/8/8/8/8/8/8/3QK3 w - - 0 1").get();
		Boards.menu(activity, R.id.menu_analysis);
		assertTrue(Boards.waitFor(() -> showsLineFor(activity), 5000));
		Boards.drag(Boards.board(activity), "d1", "d2");
		// After the move it is black to play, yet the line must still show white ahead and start
		// with a move legal now.
		assertTrue(Boards.waitFor(() -> activity.position.endPly == 1 && showsLineFor(activity), 5000));
		assertTrue(searching());
		Boards.menu(activity, R.id.menu_analysis);
		assertFalse(activity.alertDialog.isShowing());
		// Checked at once with no wait, so no Searcher frame may remain once the menu toggle
		// returns.
		assertFalse(searching());
	}
}
