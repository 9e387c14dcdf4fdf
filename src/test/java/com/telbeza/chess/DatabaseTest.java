/*
 * Checks the game database screens against a local web server, started once for the class from
 * WebServer.DATA. The tests cover a name search with paging, opening a game and stepping through
 * it, playing on from one of its positions, position statistics, the opening name and the screens'
 * error messages. The helpers share one pattern: act through a view, run the main looper with
 * Boards.idle or Boards.waitFor, then read rows of a RecyclerView found by its fragment tag.
 * Screens that a tap starts are followed through Robolectric's record of the next started
 * activity. Where the test needs such a screen, it is built from that intent.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telbeza.chess.db.DbGameActivity;
import com.telbeza.chess.db.DbPositionStatsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.web.WebServer;

/** The game database screens against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	/**
	 * The server is started once and serves the same data to every test of the class.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		WebServer.start(WebServer.DATA);
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Waits up to one second for the fragment with the tag, then up to five seconds for its list
	 * to lay out a first row. Either timeout fails the assertion, so callers always get a list
	 * with rows.
	 */
	static RecyclerView list(FragmentActivity activity, String tag) throws Exception {
		assertTrue(Boards.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 1000));
		RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recycler_view);
		assertTrue(Boards.waitFor(() -> list.getChildCount() > 0, 5000));
		return list;
	}

	/**
	 * The row must be laid out, since findViewHolderForAdapterPosition returns null for a row off
	 * screen and the call then throws.
	 */
	static String text(RecyclerView list, int row, int id) {
		return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
	}

	/** Taps a row and returns the screen it starts. */
	static Intent open(Activity activity, RecyclerView list, int row) {
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		Boards.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Opens the database entry by calling the drawer's action handler with a null view, then fills
	 * and submits the form of the "database" fragment. Results and messages arrive later, so
	 * callers wait for them.
	 */
	static DrawerActivity search(String query) {
		DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		activity.onDatabaseAction(null);
		Boards.idle();
		View form = activity.getSupportFragmentManager().findFragmentByTag("database").getView();
		((EditText) form.findViewById(R.id.query)).setText(query);
		form.findViewById(R.id.search_button).performClick();
		Boards.idle();
		return activity;
	}

	static DbGameActivity game(Intent intent) throws Exception {
		DbGameActivity game = Boards.start(DbGameActivity.class, intent).get();
		// A game has loaded once either player name is set; the concatenation is empty only while
		// both names still are.
		assertTrue(Boards.waitFor(() -> !"".equals(game.boardController.player1Name + game.boardController.player2Name), 5000));
		return game;
	}

	/**
	 * The menu item fires an intent carrying the board's position, and the statistics screen is
	 * built from that intent.
	 */
	static DbPositionStatsActivity stats(GameActivity board) {
		Boards.menu(board, R.id.menu_db_search_position);
		Intent intent = shadowOf(board).getNextStartedActivity();
		return Robolectric.buildActivity(DbPositionStatsActivity.class, intent).setup().get();
	}

	@Test
	public void searchPagesThroughGamesOpensOneStepsThroughItAndPlaysFromIt() throws Exception {
		// A one-letter query is refused with a toast.
		search("N");
		assertEquals("Enter at least 2 characters", ShadowToast.getTextOfLatestToast());
		// A name outside Latin-1 reaches the server as typed: Kuznetsov played 6 games.
		assertEquals(6, list(search("Кузнецов"), "db_query").getAdapter().getItemCount());
		DrawerActivity activity = search("Novak");
		RecyclerView list = list(activity, "db_query");
		// Novak played 14 games: the second page comes as the list scrolls to the end.
		assertTrue(Boards.waitFor(() -> {
			// Scrolling to the last row on every round makes the list ask for its next page. The
			// wait ends once all 14 games are in the adapter.
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			return list.getAdapter().getItemCount() == 14;
		}, 5000));
		list.scrollToPosition(0);
		// After scrolling back, row 0 must be laid out again before text can read it.
		assertTrue(Boards.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 5000));
		String white = text(list, 0, R.id.White);
		// The White name of the first row must become the loaded game's first player.
		DbGameActivity game = game(open(activity, list, 0));
		assertEquals(white, game.boardController.player1Name);
		View back = game.findViewById(R.id.LeftButton), forward = game.findViewById(R.id.RightButton);
		// Two steps forward and one back leave just the first move played.
		forward.performClick();
		forward.performClick();
		back.performClick();
		Boards.idle();
		assertEquals("e2e4", game.position.getMoveList().trim());
		// A long press on forward jumps to the game's last position.
		forward.performLongClick();
		Boards.idle();
		// Game 1 ends in mate on black's 33rd move.
		assertEquals(66, game.position.endPly);
		// A long press on back returns to the start, and one step forward redoes 1.e4, the
		// position then handed to offline play.
		back.performLongClick();
		forward.performClick();
		Boards.idle();
		String afterE4 = game.position.getFen();
		Boards.menu(game, R.id.menu_pgn_play_position);
		// Confirming the dialog starts the offline screen. A fresh offline screen with no intent
		// then shows the position after 1.e4.
		Boards.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(OfflinePlayActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertEquals(afterE4, Boards.start(OfflinePlayActivity.class, null).get().position.getFen());
	}

	@Test
	public void positionSearchShowsMovesWithTheirCountsAndTheGamesReachingOrEndingThere() throws Exception {
		DbPositionStatsActivity stats = stats(Boards.start(OfflinePlayActivity.class, null).get());
		// The White, Black and Draw columns are whole percentages with the fraction dropped: 9, 4
		// and 7 of 21 games give 42, 19 and 33.
		RecyclerView moves = list(stats, "position_stats");
		// 1.e4: 21 games, 9 won by white, 4 by black, 7 drawn.
		assertEquals("e4 21 42 19 33", text(moves, 0, R.id.Move) + " " + text(moves, 0, R.id.Games) + " "
				+ text(moves, 0, R.id.White) + " " + text(moves, 0, R.id.Black) + " " + text(moves, 0, R.id.Draw));
		moves.findViewHolderForAdapterPosition(0).itemView.performClick();
		Boards.idle();
		RecyclerView replies = list(stats, "position_stats");
		// Tapping the move row searches the position after it under the same fragment tag, so the
		// wait is for the first row to read e5.
		assertTrue(Boards.waitFor(() -> "e5".equals(text(replies, 0, R.id.Move)), 5000));
		// The menu item shows the games list under the "position_games" tag, and tapping its first
		// row opens a game screen.
		shadowOf(stats).clickMenuItem(R.id.menu_db_show_games);
		RecyclerView games = list(stats, "position_games");
		assertEquals(DbGameActivity.class.getName(), open(stats, games, 0).getComponent().getClassName());

		// The last position of game 1: its "--" row lists the game that ends there.
		DbGameActivity game = game(new Intent().putExtra("gameId", 1L));
		// A long press on forward goes to game 1's last position.
		game.findViewById(R.id.RightButton).performLongClick();
		Boards.idle();
		DbPositionStatsActivity end = stats(game);
		RecyclerView ending = list(end, "position_stats");
		assertEquals("--", text(ending, 0, R.id.Move));
		// Tapping the "--" row lists the games that end in this position, and the first of them is
		// game 1.
		ending.findViewHolderForAdapterPosition(0).itemView.performClick();
		Boards.idle();
		assertEquals(1L, open(end, list(end, "position_games"), 0).getLongExtra("gameId", 0));
	}

	@Test
	public void analysisNamesTheOpening() throws Exception {
		DbGameActivity game = game(new Intent().putExtra("gameId", 1L));
		// Six steps forward reach the position after three moves each, which the analysis names by
		// its ECO code and name.
		for (int i = 0; i < 6; i++)
			game.findViewById(R.id.RightButton).performClick();
		Boards.idle();
		Boards.menu(game, R.id.menu_analysis);
		assertTrue(Boards.waitFor(() -> "C47: Four Knights Game".equals(((GameActivity) game).openingLine), 5000));
		Boards.menu(game, R.id.menu_analysis);
	}

	@Test
	public void unknownQueryGameOrPositionAndServerErrorsGiveTheScreensMessages() throws Exception {
		DrawerActivity activity = search("nobody");
		assertTrue(Boards.waitFor(() -> string(R.string.db_search_no_games).equals(ShadowToast.getTextOfLatestToast()), 5000));
		Boards.idle();
		// With no games found, the results fragment is never added.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("db_query"));

		// No game has id 0, so the game screen finishes itself and shows the search error toast.
		DbGameActivity game = Boards.start(DbGameActivity.class, new Intent().putExtra("gameId", 0L)).get();
		assertTrue(Boards.waitFor(game::isFinishing, 5000));
		assertEquals(string(R.string.db_search_error), ShadowToast.getTextOfLatestToast());

		// A position with bare kings is reached in no game, so the statistics screen finishes with
		// its no-position message.
		Intent empty = new Intent().putExtra("fen", "8/8/8/8/8/8/8/K6k w - - 0 1");
		Activity stats = Robolectric.buildActivity(DbPositionStatsActivity.class, empty).setup().get();
		assertTrue(Boards.waitFor(stats::isFinishing, 5000));
		assertEquals(string(R.string.db_search_no_position), ShadowToast.getTextOfLatestToast());

		String api = ApiConfig.apiUrl;
		// The API base is pointed at a path where the search fails, so the query gives the error
		// toast and no results fragment. The finally block restores the static URL for the tests
		// that follow.
		ApiConfig.apiUrl = api + "/missing";
		try {
			activity = search("Novak");
			DrawerActivity failed = activity;
			assertTrue(Boards.waitFor(() -> failed.getSupportFragmentManager().findFragmentByTag("db_query") == null, 5000));
			assertEquals(string(R.string.db_search_error), ShadowToast.getTextOfLatestToast());
		} finally {
			ApiConfig.apiUrl = api;
		}
	}
}
