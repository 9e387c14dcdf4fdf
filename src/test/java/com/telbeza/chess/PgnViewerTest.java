/*
 * Covers the PGN viewer from opening a file to stepping through a game. A file arrives either
 * through the in-app file manager or through a view intent carrying a file or content Uri. Its
 * games are then listed in a separate game list activity, which can sort them, and picking a game
 * hands it back to the viewer. The helpers replay the hand-offs the system would make: the viewer
 * is paused while the list runs, resumed after a pick, and each step waits for loading to finish.
 * Further checks cover the viewer restoring its file, game and move after being destroyed, and
 * malformed or deleted files still letting the loading dialog close.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PgnViewerTest {
	/** Game 0 is the text before the first Event tag, 1 a mate in four, 2 a short game. */
	static final String PGN = "% made by a test\n"
			+ "[Event \"Spring\"]\n[White \"Zed\"]\n[Black \"Amy\"]\n[Result \"1-0\"]\n\n"
			+ "1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n\n"
			+ "[Event \"Autumn\"]\n[White \"Bea\"]\n[Black \"Yan\"]\n[Result \"*\"]\n\n1. d4 d5 *\n";

	/**
	 * Game 1's moves in from-to square form: 1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# becomes seven
	 * four-character moves separated by spaces.
	 */
	static final String MATE = "e2e4 e7e5 d1h5 b8c6 f1c4 g8f6 h5f7";

	/**
	 * Files go into a "pgn" folder under external storage, which is created when missing, and a
	 * file of the same name is overwritten. The file is returned so its path can be compared with
	 * the picker's result.
	 */
	static File write(String name, String text) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "pgn");
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
		return file;
	}

	static List<String> items(ListView list) {
		// Labels are read from the adapter rather than from rendered rows. Each item is assumed to
		// be a String.
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add((String) list.getAdapter().getItem(i));
		return items;
	}

	/** Runs the game list the viewer has just started, with the viewer paused behind it. */
	static PgnGameListActivity gameList(ActivityController<PgnActivity> viewer) throws Exception {
		// The list is started for a result, so its intent is taken from the for-result queue, and
		// its target class is checked before the list is built from it.
		Intent intent = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;
		assertEquals(PgnGameListActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing the viewer puts it behind the list, as it would be on a device, so a later
		// resume() reloads the picked game.
		viewer.pause();
		PgnGameListActivity list = Robolectric.buildActivity(PgnGameListActivity.class, intent).setup().get();
		// Games are read off the main thread. The list counts as ready once its progress bar is
		// GONE, and the test fails if that takes more than 3000 ms.
		assertTrue(Boards.waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE, 3000));
		return list;
	}

	static View card(PgnGameListActivity list, long id) {
		// Ids are positions in the file, not in the list, so after a sort the card has to be found
		// by a linear scan. An id that is not in the list runs past the end.
		int i = 0;
		while (list.games.get(i).id != id)
			i++;
		return list.recyclerView.findViewHolderForAdapterPosition(i).itemView;
	}

	/** Taps a game of the list and waits until the viewer, back in front, has loaded it. */
	static void pick(PgnGameListActivity list, long id, ActivityController<PgnActivity> viewer) throws Exception {
		// A tap must finish the list, since the viewer takes over only after that.
		card(list, id).performClick();
		assertTrue(list.isFinishing());
		viewer.resume();
		// The viewer clears loadingDialog to null once the picked game is loaded.
		assertTrue(Boards.waitFor(() -> viewer.get().loadingDialog == null, 3000));
	}

	static long[] sort(PgnGameListActivity list, int criterion, boolean ascending) {
		// Index 0 of the criterion spinner is the first criterion. The dialog applies the order
		// when its positive button is clicked, and the games' ids are then read back in their new
		// order.
		shadowOf(list).clickMenuItem(R.id.menu_sort);
		((Spinner) list.sortView.findViewById(R.id.SeekSortCriteria)).setSelection(criterion);
		((CheckBox) list.sortView.findViewById(R.id.SeekSortAscending)).setChecked(ascending);
		Boards.click(list.sortDialog, DialogInterface.BUTTON_POSITIVE);
		long[] ids = new long[list.games.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = list.games.get(i).id;
		return ids;
	}

	static void button(PgnActivity viewer, int id, boolean hold) {
		View button = viewer.findViewById(id);
		if (hold)
			button.performLongClick();
		else
			button.performClick();
		// Runs the pending main-looper work so the move is on the board before the caller asserts.
		Boards.idle();
	}

	@Test
	public void opensAFileFromTheFileManagerListsItsGamesAndStepsThroughOne() throws Exception {
		File file = write("games.pgn", PGN);
		// The text file sits beside games.pgn, so the listing that later shows only games.pgn
		// proves non-PGN files are left out.
		write("notes.txt", "not a game");
		ActivityController<PgnActivity> controller = Boards.start(PgnActivity.class, null);
		PgnActivity viewer = controller.get();
		Boards.menu(viewer, R.id.menu_pgn_open);
		Intent open = shadowOf(viewer).getNextStartedActivityForResult().intent;
		FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class, open).setup().get();
		ListView list = files.findViewById(android.R.id.list);
		// A trailing slash marks a folder entry.
		assertEquals(Arrays.asList("pgn/"), items(list));
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("games.pgn"), items(list));
		// Up returns from inside the folder to the listing that shows it.
		shadowOf(files).clickMenuItem(R.id.menu_up);
		assertEquals(Arrays.asList("pgn/"), items(list));
		list.performItemClick(null, 0, 0);
		// The storage-root item also leads back to the same top listing, even from inside the
		// folder.
		shadowOf(files).clickMenuItem(R.id.menu_sd);
		assertEquals(Arrays.asList("pgn/"), items(list));
		// The first tap enters the folder and the second chooses games.pgn, which sets the file
		// manager's result.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		Intent chosen = shadowOf(files).getResultIntent();
		assertEquals(file.getAbsolutePath(), chosen.getStringExtra("com.telbeza.file"));
		// The result is delivered between pause() and resume(), in the order the system uses for a
		// returning activity.
		controller.pause();
		shadowOf(viewer).receiveResult(open, Activity.RESULT_OK, chosen);
		controller.resume();

		PgnGameListActivity games = gameList(controller);
		// Each criterion gives a different order for the same three ids. For example, criterion 3
		// descending puts the mate game first and the preamble game 0 last.
		assertArrayEquals(new long[] {0, 1, 2}, sort(games, 0, true));
		assertArrayEquals(new long[] {0, 2, 1}, sort(games, 1, true));
		assertArrayEquals(new long[] {2, 1, 0}, sort(games, 2, false));
		assertArrayEquals(new long[] {1, 2, 0}, sort(games, 3, false));
		pick(games, 1, controller);
		// player1Name comes from game 1's White tag.
		assertEquals("Zed", viewer.boardController.player1Name);
		button(viewer, R.id.RightButton, false);
		assertEquals("e2e4", viewer.position.getMoveList());
		// A long press jumps to the last move.
		button(viewer, R.id.RightButton, true);
		assertEquals(MATE, viewer.position.getMoveList());
		// At the end a toast shows the game's info. Tags the game lacks are shown as "?".
		assertTrue(ShadowToast.showedToast("Spring ?\n? ?\n1-0"));
		button(viewer, R.id.LeftButton, false);
		// One step back drops the last move: six moves of four characters plus five spaces make 29
		// characters, "e2e4 e7e5 d1h5 b8c6 f1c4 g8f6".
		assertEquals(MATE.substring(0, 29), viewer.position.getMoveList());
		button(viewer, R.id.LeftButton, true);
		// A long press on the back button returns to the starting position, with an empty move
		// list.
		assertEquals("", viewer.position.getMoveList());
		button(viewer, R.id.RightButton, false);
		button(viewer, R.id.RightButton, false);
		// Two steps from the start give the position after e4 e5. This FEN is used later to check
		// what is restored.
		String fen = viewer.position.getFen();

		Boards.menu(viewer, R.id.menu_pgn_gamelist);
		games = gameList(controller);
		int selected = viewer.getResources().getColor(R.color.list_item_background_selected);
		// The game now being viewed is drawn with the selected background, while the others keep a
		// different color.
		assertEquals(selected, ((CardView) card(games, 1)).getCardBackgroundColor().getDefaultColor());
		assertTrue(selected != ((CardView) card(games, 2)).getCardBackgroundColor().getDefaultColor());

		// The file, game and move are remembered.
		controller.stop().destroy();
		// Started with no intent, so whatever shows has to come from saved state.
		PgnActivity again = Boards.start(PgnActivity.class, null).get();
		assertTrue(Boards.waitFor(() -> again.loadingDialog == null, 3000));
		// Equal FENs mean the move within the game was restored as well as the file and the game.
		assertEquals(fen, again.position.getFen());
		Boards.menu(again, R.id.menu_pgn_play_position);
		Boards.click(again.playPositionDialog, DialogInterface.BUTTON_POSITIVE);
		// The intent from the play-position dialog opens offline play on the viewer's current
		// position.
		OfflinePlayActivity offline = Boards.start(OfflinePlayActivity.class, shadowOf(again).getNextStartedActivity()).get();
		assertEquals(fen, offline.position.getFen());
	}

	@Test
	public void viewIntentsOfFilesAndContentOpenTheGameTheListNumbers() throws Exception {
		File file = write("games.pgn", PGN);
		Uri uri = Uri.parse("content://com.example.files/document/7");
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		// The manifest routes both a file Uri and a content Uri with the PGN mime type to the
		// viewer.
		assertEquals(PgnActivity.class.getName(), packages.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)), 0).activityInfo.name);
		assertEquals(PgnActivity.class.getName(), packages.resolveActivity(
				new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/x-chess-pgn"), 0).activityInfo.name);
		// A view intent skips the file manager and leads straight to the game list.
		ActivityController<PgnActivity> controller = Boards.start(PgnActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		PgnActivity viewer = controller.get();
		pick(gameList(controller), 1, controller);
		assertEquals("Zed", viewer.boardController.player1Name);
		Boards.menu(viewer, R.id.menu_pgn_gamelist);
		pick(gameList(controller), 2, controller);
		assertEquals("Bea", viewer.boardController.player1Name);
		// The game info at the end is the game's own.
		button(viewer, R.id.RightButton, true);
		// The long press stops at game 2's own last move, not at game 1's.
		assertEquals("d2d4 d7d5", viewer.position.getMoveList());
		assertTrue(ShadowToast.showedToast("Autumn ?\n? ?\n*"));

		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PGN.replace("Bea", "Cy").getBytes()));
		controller = Boards.start(PgnActivity.class, new Intent(Intent.ACTION_VIEW, uri));
		PgnGameListActivity games = gameList(controller);
		// The text before the first Event tag is listed as a game of its own, and its missing
		// White tag shows as "?".
		assertEquals("?", games.games.get(0).white);
		pick(games, 2, controller);
		assertEquals("Cy", controller.get().boardController.player1Name);
	}

	@Test
	public void aMalformedFileIsListedAndReplayedAsFarAsItReads() throws Exception {
		// The first game has an unclosed Event tag and an unclosed comment. The second has a
		// non-numeric WhiteElo, the illegal king move 2. Ke3, and unclosed parentheses.
		File file = write("bad.pgn", "[Event \"Bad\"\n[White \"Al\"]\n1. e4 {unclosed\n"
				+ "[Event \"Worse\"]\n[White \"Bo\"]\n[WhiteElo \"x\"]\n1. e4 e5 2. Ke3 ((\n");
		ActivityController<PgnActivity> controller = Boards.start(PgnActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		PgnGameListActivity games = gameList(controller);
		// Listing starts at the broken Event line, and that game still keeps its White tag.
		assertEquals("Al", games.games.get(0).white);
		pick(games, 1, controller);
		PgnActivity viewer = controller.get();
		// The non-numeric Elo leaves the player info empty instead of failing the load.
		assertEquals("", viewer.boardController.player1Info);
		button(viewer, R.id.RightButton, true);
		// Replay stops before Ke3, keeping the two legal moves before it.
		assertEquals("e2e4 e7e5", viewer.position.getMoveList());

		// A file that is gone only closes the loading dialog.
		file.delete();
		// The viewer restores the deleted file as the one to open, and the loading dialog must
		// still clear within 3000 ms.
		PgnActivity again = Boards.start(PgnActivity.class, null).get();
		assertTrue(Boards.waitFor(() -> again.loadingDialog == null, 3000));
	}
}
