/*
 * Checks the problem screen. Each difficulty level loads its own problems at problem 1, with the
 * goal text in a toast, and moving to a number outside the range wraps around at both ends. A
 * level changed while the screen is paused takes effect on resume. With a known medium problem, a
 * wrong move is rejected and taken back, while the right move is answered by the solution line,
 * played one timed step at a time. The solution, show and play-position menu items then act on
 * that same problem.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProblemTest {
	/** Opens the problems at a level, as on a first visit. */
	static ActivityController<ProblemActivity> start(String level) throws Exception {
		// Removing the saved "problemPgn" makes the screen start at problem 1 of the new level
		// instead of wherever it stopped before.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("problem_level", level).remove("problemPgn").commit();
		ActivityController<ProblemActivity> problems = Boards.start(ProblemActivity.class, null);
		// Lets loading and the first toast finish before the caller reads the position.
		Boards.idle();
		return problems;
	}

	static void goTo(ProblemActivity problems, int number) {
		Boards.menu(problems, R.id.menu_problem_go);
		((EditText) problems.goToProblemView.findViewById(R.id.ProblemNumber)).setText(String.valueOf(number));
		// The number is applied only when the dialog's positive button is clicked.
		Boards.click(problems.goToProblemDialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Lets the solution play on for one step. */
	static void step() {
		// Moves the main looper's clock on by 1600 ms, which releases one delayed move of the
		// solution line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
	}

	@Test
	public void eachLevelLoadsItsProblemsWithTheirGoalAndNumbersWrap() throws Exception {
		// Each row holds the level key, its problem count, the FEN of problem 1, text the opening
		// toast must contain, and the FEN of problem 2, or null where "next" is not checked.
		String[][] levels = {
				{"easy", "311", "3R4/7p/2R2Qpk/pp6/P3P1P1/1p3B2/5P1P/6K1 w - - 0 1", "White to play and win",
						"1n2q3/1p3p1p/6p1/1p1P4/3p2k1/1P4Pb/R6P/4N1K1 b - - 0 1"},
				{"medium", "928", "4K3/7k/8/4Q2P/6P1/8/8/8 w - - 0 1", "White to play and win",
						"4r3/p3Pk1p/8/2P1Q3/2b1p3/P3P2P/r7/1R4KR b - - 0 1"},
				{"hard", "1666", "1r6/5p2/8/8/6R1/3k4/1p3P1r/1K6 b - - 0 1", "Black to play and win", null}};
		for (String[] level : levels) {
			ProblemActivity problems = start(level[0]).get();
			assertEquals(level[2], problems.position.getFen());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem 1\n"));
			assertTrue(ShadowToast.getTextOfLatestToast().contains(level[3]));
			if (level[4] != null) {
				Boards.menu(problems, R.id.menu_problem_next);
				assertEquals(level[4], problems.position.getFen());
			}
			int size = Integer.parseInt(level[1]);
			// Problem 0 wraps to the last problem, so problemNumber equals the count, for example
			// 311 for easy.
			goTo(problems, 0);
			assertEquals(size, problems.problemNumber);
			// One past the last wraps back to problem 1, so its FEN is seen again.
			goTo(problems, size + 1);
			assertEquals(level[2], problems.position.getFen());
		}

		// The level changed in the settings while the screen is paused: back on it, the new level's problem shows.
		ActivityController<ProblemActivity> screen = Boards.start(ProblemActivity.class, null);
		Boards.idle();
		screen.pause();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("problem_level", "medium").commit();
		screen.resume();
		Boards.idle();
		// The first FEN of the medium level shows, so resume reread the level.
		assertEquals(levels[1][2], screen.get().position.getFen());
	}

	@Test
	public void theRightMoveIsAcceptedAndTheLinePlaysOnToMate() throws Exception {
		// 1. Kf7 Kh6 2. Qg7#
		ActivityController<ProblemActivity> screen = start("medium");
		ProblemActivity problems = screen.get();
		String fen = problems.position.getFen();
		ChessBoard2d board = Boards.board(problems);
		Boards.drag(board, "e5", "e6");
		// A wrong move gets a toast and is taken back, leaving the board's FEN unchanged.
		assertEquals("Not right, try again", ShadowToast.getTextOfLatestToast());
		assertEquals(fen, problems.boardController.getFen());
		Boards.drag(board, "e8", "f7");
		assertEquals("Right!", ShadowToast.getTextOfLatestToast());
		step();
		// One step plays Black's reply from the solution.
		assertEquals("e8f7 h7h6", problems.position.getMoveList());
		// Back from a pause the problem starts over, and its first move is right again.
		screen.pause().resume();
		Boards.idle();
		assertEquals(fen, problems.boardController.getFen());
		Boards.drag(board, "e8", "f7");
		assertEquals("Right!", ShadowToast.getTextOfLatestToast());
		step();
		assertEquals("e8f7 h7h6", problems.position.getMoveList());
		step();
		assertEquals("e8f7 h7h6 e5g7", problems.position.getMoveList());
		// The third move mates, and the position's result is set.
		assertEquals(1, problems.position.getResult());

		Boards.menu(problems, R.id.menu_problem_solution);
		// The solution starts over from the problem's position and plays only the first move at
		// once. The remaining two moves follow on two timed steps.
		assertEquals("e8f7", problems.position.getMoveList());
		step();
		step();
		assertEquals("e8f7 h7h6 e5g7", problems.position.getMoveList());

		Boards.menu(problems, R.id.menu_problem_show);
		// The show item repeats the opening toast of problem 1.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem 1\n"));
		Boards.menu(problems, R.id.menu_problem_play_position);
		Boards.click(problems.playPositionDialog, DialogInterface.BUTTON_POSITIVE);
		// Play-position starts offline play on the problem's current position.
		OfflinePlayActivity offline = Boards.start(OfflinePlayActivity.class, shadowOf(problems).getNextStartedActivity()).get();
		assertEquals(problems.position.getFen(), offline.position.getFen());
	}
}
