package com.telbeza.chess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	static boolean stockfishRunning() {
		return ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").contains("stockfish"));
	}

	@Test
	public void playsTheInstalledUciEngine() throws Exception {
		// Where EngineSettings.findEngineBinary looks for the engine that plays.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "search");
		dir.mkdirs();
		Files.createSymbolicLink(new File(dir, "stockfish").toPath(), Paths.get("/usr/games/stockfish"));
		ActivityController<OfflinePlayActivity> controller = Boards.start(OfflinePlayActivity.class, null);
		OfflinePlayActivity activity = controller.get();
		Boards.drag(Boards.board(activity), "d2", "d4");
		assertTrue(Boards.waitFor(() -> activity.position.endPly == 2, 8000));
		assertTrue(stockfishRunning());
		controller.pause();
		assertFalse(Boards.waitFor(ExternalEngineTest::stockfishRunning, 0));
	}
}
