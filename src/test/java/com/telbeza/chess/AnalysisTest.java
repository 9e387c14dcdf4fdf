package com.telbeza.chess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.chess.core.MoveHelper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
	static final Pattern LINE = Pattern.compile("([+-]M?[0-9.]+|0\\.0): (\\S+)");

	/** The first move of the line the analysis shows, if it is legal in the position on the board. */
	static boolean showsLineFor(GameActivity activity) {
		if (activity.alertDialog == null || !activity.alertDialog.isShowing())
			return false;
		Matcher m = LINE.matcher(((TextView) activity.alertDialog.findViewById(android.R.id.message)).getText());
		return m.find() && MoveHelper.toValue(activity.position, m.group(2), true) != 0;
	}

	static boolean searching() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith("com.chess.core.search.Searcher")));
	}

	@Test
	public void showsEvaluationAndLineThatFollowTheBoardUntilTurnedOff() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("opponent", "humans").commit();
		OfflinePlayActivity activity = Boards.start(OfflinePlayActivity.class, null).get();
		Boards.menu(activity, R.id.menu_analysis);
		assertTrue(Boards.waitFor(() -> showsLineFor(activity), 5000));
		Boards.drag(Boards.board(activity), "e2", "e4");
		assertTrue(Boards.waitFor(() -> activity.position.endPly == 1 && showsLineFor(activity), 5000));
		assertTrue(searching());
		Boards.menu(activity, R.id.menu_analysis);
		assertFalse(activity.alertDialog.isShowing());
		assertFalse(searching());
	}
}
