/*
 * Runs the app against a UCI engine binary at /usr/games/stockfish on the test machine. Symbolic
 * links in the app's files directory point the app at it, and ProcessHandle watches the engine as
 * a child process of the test JVM. One test plays against the engine and lowers its Elo through
 * the new game dialog. It then checks that the process that played is stopped, that a new one
 * starts for the next move, and that pausing ends it. The other test breaks the analysis engine's
 * link so analysis fails, then fixes the link and expects analysis to start again.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeza.chess.engine.EngineSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExternalEngineTest {
	/** The engine process the app runs, or null. */
	static ProcessHandle stockfish() {
		// Looks among the direct children of the test JVM for a live process whose command
		// contains "stockfish". A process with no known command counts as no match.
		return ProcessHandle.current().children().filter(p -> p.isAlive()
				&& p.info().command().orElse("").contains("stockfish")).findFirst().orElse(null);
	}

	@Test
	public void playsTheInstalledUciEngineAtTheChosenElo() throws Exception {
		// Where EngineSettings.findEngineBinary looks for the engine that plays, set up as installing it does.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "search");
		dir.mkdirs();
		Files.createSymbolicLink(new File(dir, "stockfish").toPath(), Paths.get("/usr/games/stockfish"));
		// The engine is configured before the screen starts, so the first reply comes from it and
		// its name shows as the second player.
		assertTrue(EngineSettings.configureEngine(RuntimeEnvironment.getApplication(), 0, "file:///usr/games/stockfish"));
		ActivityController<OfflinePlayActivity> controller = Boards.start(OfflinePlayActivity.class, null);
		OfflinePlayActivity activity = controller.get();
		Boards.drag(Boards.board(activity), "d2", "d4");
		// endPly 2 means the engine answered d2-d4.
		assertTrue(Boards.waitFor(() -> activity.position.endPly == 2, 8000));
		ProcessHandle engine = stockfish();
		assertTrue(activity.boardController.player2Name.startsWith("Stockfish"));

		Boards.menu(activity, R.id.menu_new);
		Spinner elo = activity.newGameView.findViewById(R.id.NewGameElo);
		assertEquals(View.VISIBLE, elo.getVisibility());
		elo.setSelection(0);
		Boards.click(activity.newGameDialog, DialogInterface.BUTTON_NEGATIVE);
		// Elo item 0 is stored as UCI_Elo 1350 even though the dialog is left with its negative
		// button.
		assertEquals("1350", EngineSettings.getEngineOptions(activity, 0).get("UCI_Elo"));
		// The engine that played is stopped, so the next search starts it with the new Elo.
		assertTrue(Boards.waitFor(() -> !engine.isAlive(), 3000));
		Boards.drag(Boards.board(activity), "c2", "c4");
		// After c2-c4 the reply needs a new engine process, which must be running once endPly
		// reaches 4.
		assertTrue(Boards.waitFor(() -> activity.position.endPly == 4 && stockfish() != null, 8000));
		controller.pause();
		// Pausing the screen ends the engine process.
		assertTrue(Boards.waitFor(() -> stockfish() == null, 3000));
	}

	@Test
	public void analysisStartsTheEngineAgainAfterItFailedToStart() throws Exception {
		File engine = new File(RuntimeEnvironment.getApplication().getFilesDir(), "analysis/stockfish");
		engine.getParentFile().mkdirs();
		// The link points at a file that does not exist, so starting the analysis engine fails and
		// the alert dialog shows the running error.
		Files.createSymbolicLink(engine.toPath(), Paths.get("/nonexistent/stockfish"));
		OfflinePlayActivity activity = Boards.play("4k3/8/8/8/8/8/8/3QK3 w - - 0 1").get();
		Boards.menu(activity, R.id.menu_analysis);
		assertTrue(Boards.waitFor(() -> activity.alertDialog != null && activity.alertDialog.isShowing() && ((TextView) activity.alertDialog
				.findViewById(android.R.id.message)).getText().toString().contains(activity.getString(R.string.engine_running_error)), 5000));
		// The engine is there now: the next position's analysis starts it.
		Files.delete(engine.toPath());
		Files.createSymbolicLink(engine.toPath(), Paths.get("/usr/games/stockfish"));
		// A new move asks for analysis of the new position, which starts the engine now that the
		// link resolves.
		Boards.drag(Boards.board(activity), "d1", "d2");
		assertTrue(Boards.waitFor(() -> AnalysisTest.showsLineFor(activity) && stockfish() != null, 8000));
		Boards.menu(activity, R.id.menu_analysis);
	}
}
