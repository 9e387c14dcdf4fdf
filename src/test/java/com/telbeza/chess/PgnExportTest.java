/*
 * Plays 1. e4 e5 on an offline board and exports the game through the PGN dialog three times: to a
 * typed file name, with the name field cleared, and by sharing with the email option checked. Each
 * export is read back from external storage and compared with the first, so all three must write
 * the same text. The share path must also hand the chooser a send intent whose stream is the file
 * just written.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PgnExportTest {
	@Test
	public void writesTheGameToAFileAndSharesIt() throws Exception {
		// Granted first, because every export below writes under the external storage directory.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		OfflinePlayActivity activity = Boards.play(OfflinePlayTest.START).get();
		ChessBoard2d board = Boards.board(activity);
		Boards.drag(board, "e2", "e4");
		Boards.drag(board, "e7", "e5");

		Boards.menu(activity, R.id.menu_pgn);
		EditText name = activity.pgnView.findViewById(R.id.PgnFileName);
		// The suggested name is "game_", eight digits, an underscore, four digits, then ".pgn".
		assertTrue(name.getText().toString().matches("game_\\d{8}_\\d{4}\\.pgn"));
		name.setText("export.pgn");
		Boards.click(activity.pgnDialog, DialogInterface.BUTTON_POSITIVE);
		File file = new File(Environment.getExternalStorageDirectory(), "export.pgn");
		String pgn = new String(Files.readAllBytes(file.toPath()));
		// Because matches() covers the whole string and (?s) lets the dot cross newlines, this
		// requires a Date tag of the form dddd.dd.dd, a blank line, and then the movetext "1. e4
		// e5 *" with nothing after the star.
		assertTrue(pgn, pgn.matches("(?s).*\\[Date \"\\d{4}\\.\\d{2}\\.\\d{2}\"].*\n\n1\\. e4 e5 \\*"));
		// A cleared name is no name: the game goes to the default file, beside the others.
		Boards.menu(activity, R.id.menu_pgn);
		name.setText("");
		Boards.click(activity.pgnDialog, DialogInterface.BUTTON_POSITIVE);
		// The cleared name lands in chess.pgn with exactly the bytes written to export.pgn.
		assertEquals(pgn, new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "chess.pgn").toPath())));

		Boards.menu(activity, R.id.menu_pgn);
		((RadioButton) activity.pgnView.findViewById(R.id.PgnEmail)).setChecked(true);
		Boards.click(activity.pgnDialog, DialogInterface.BUTTON_POSITIVE);
		// The send intent comes wrapped in a chooser, so the test unwraps it from EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The file is found by the name the dialog now shows, so the share path also writes a file
		// under that name first.
		file = new File(Environment.getExternalStorageDirectory(), name.getText().toString());
		assertEquals(pgn, new String(Files.readAllBytes(file.toPath())));
		// The shared stream is a file Uri for that same file.
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
