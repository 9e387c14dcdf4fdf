/*
 * Tests login, seeks and whole games against servers from ChessServer.start, driving the real
 * activities and service through Robolectric. The helpers move, state, yourTurn and answer each
 * poll the play screen's ServerConnection through Online.await. move calls yourTurn first, so a
 * piece is only dragged once the board shows the server's position with relation 1. Login results
 * are checked through the notification with id 851711, whose title and text are joined, and whose
 * first action is later fired to disconnect.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.chess.core.ChessPosition;
import com.chess.core.MoveHelper;
import com.chess.engine.pgn.PgnGame;
import com.chess.engine.pgn.PgnParser;
import com.telbeza.chess.app.ChessDroidOnlineActivity;
import com.telbeza.chess.fics.SeekAdapter;
import com.telbeza.chess.fics.ServerConnection;
import com.telbeza.chess.gamelist.MoveNavigator;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Online play against the stand-in servers: logging in, seeks, a game, leaving. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	@Before
	public void start() throws Exception {
		Online.startServers();
	}

	@After
	public void stop() throws Exception {
		Online.stopServers();
	}

	static String notificationTitle() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getNotification(851711);
		// Joined with a space, so expectations read like "Connected to FICS Logged in as Guest"
		// and are matched as prefixes.
		return n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void guestsAndRegisteredUsersLogInWithAndWithoutTheirSealsAndRefusalsShowTheirDialogs() {
		// Each row holds server, login, password, the timeseal flag as text, and the expected
		// notification prefix; a null login is written as a guest login.
		String[][] logins = { { "fics", null, null, "true", "Connected to FICS Logged in as Guest" },
				{ "fics2", "Tester", "secret", "false", "Connected to FICS Logged in as Tester" },
				{ "icc", null, null, "true", "Connected to ICC Logged in as guest" },
				{ "icc", "Tester", "secret", "false", "Connected to ICC Logged in as Tester" } };
		// Each login is left before the next one, because Online.home replaces the single static
		// service controller.
		for (String[] login : logins) {
			Online.settings(login[0], login[1], login[2], Boolean.parseBoolean(login[3]));
			ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
			Online.await(() -> notificationTitle().startsWith(login[4]));
			Online.leave(home);
		}

		Online.settings("fics", "Tester", "wrong", true);
		// A wrong password makes the connection reach state -2 instead of 4, and the login error
		// dialog shows.
		ActivityController<ChessDroidOnlineActivity> home = Online.home(-2);
		assertTrue(((OnlineActivity) home.get()).loginErrorDialog.isShowing());
		Online.leave(home);

		Online.settings("icc", "Lapsed", "secret", true);
		// On ICC the login named Lapsed reaches state -3, and the expired dialog shows.
		home = Online.home(-3);
		assertTrue(((OnlineActivity) home.get()).expiredDialog.isShowing());
		Online.leave(home);
	}

	@Test
	public void theSeekListFollowsTheSeeksAndAMatchAndAPostedSeekAnsweredByAnOfferStartGames() {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		OnlineActivity activity = home.get();
		// The seek list is the home's android.R.id.list, backed by a SeekAdapter.
		SeekAdapter seeks = (SeekAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		Online.await(() -> seeks.getCount() == 5);
		assertEquals("ProblemBot", seeks.getSeek(0).userName);

		shadowOf(activity).clickMenuItem(R.id.menu_filter);
		((CheckBox) Online.dialog().findViewById(R.id.SeekFilterComputer)).setChecked(false);
		Online.press(DialogInterface.BUTTON_POSITIVE);
		// The filter is applied when the dialog's positive button is pressed: unticking computers
		// leaves 2 of the 5 seeks, with no wait needed.
		assertEquals(2, seeks.getCount());
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		((Spinner) Online.dialog().findViewById(R.id.SeekSortCriteria)).setSelection(1);
		((CheckBox) Online.dialog().findViewById(R.id.SeekSortAscending)).setChecked(false);
		Online.press(DialogInterface.BUTTON_POSITIVE);
		// Sort criterion 1, descending, puts Alice first.
		assertEquals("Alice", seeks.getSeek(0).userName);

		shadowOf(activity).clickMenuItem(R.id.menu_online_match);
		((EditText) Online.dialog().findViewById(R.id.PlayerName)).setText("Alice");
		Online.press(DialogInterface.BUTTON_POSITIVE);
		Online.started(OnlinePlayActivity.class);
		// After the match starts, the seek list is down to 1; the game is then aborted from the
		// console until state 6.
		Online.await(() -> seeks.getCount() == 1);
		activity.connection.sendCommand("abort");
		Online.await(() -> activity.connection.connectionState == 6);

		shadowOf(activity).clickMenuItem(R.id.menu_online_seek);
		((CheckBox) Online.dialog().findViewById(R.id.AutomaticAccept)).setChecked(false);
		Online.press(DialogInterface.BUTTON_POSITIVE);
		Online.await(() -> activity.online.offerDialog != null && activity.online.offerDialog.isShowing());
		Online.press(DialogInterface.BUTTON_POSITIVE);
		Online.await(() -> activity.connection.connectionState == 5);
		Online.started(OnlinePlayActivity.class);
		Online.leave(home);
	}

	/** Plays a quiet legal move by dragging its piece, and waits for the answer. */
	static void move(OnlinePlayActivity play) {
		yourTurn(play);
		// The 256-entry buffer receives the legal moves, and n is how many were written.
		int[] moves = new int[256];
		int n = play.position.generateLegalMoves(moves), move = 0;
		// Scanning from the end keeps overwriting move, so the lowest-index quiet move wins: with
		// moves[0] a capture and moves[1], moves[2] quiet, move becomes moves[1].
		for (int i = n - 1; i >= 0; i--)
			if (!MoveHelper.isCapture(moves[i]) && !MoveHelper.isPromotion(moves[i]))
				move = moves[i];
		String text = MoveHelper.intToMove(move), before = play.game.fen;
		// The move text starts with the from and to squares, so a text such as "e2e4" is dragged
		// from "e2" to "e4".
		Boards.drag(Boards.board(play), text.substring(0, 2), text.substring(2, 4));
		// The wait needs both a new position and relation 1, that is, the opponent has already
		// answered.
		Online.await(() -> !before.equals(play.game.fen) && play.game.relation == 1);
	}

	/** Waits until the screen has seen the game reach the state (its menu is rebuilt then). */
	static void state(OnlinePlayActivity play, int state) {
		Online.await(() -> play.game.connectionState == state && play.menuView == null);
	}

	/** Waits until the board shows the server's position with the user to move. */
	static void yourTurn(OnlinePlayActivity play) {
		Online.await(() -> play.game.connectionState == 5 && play.game.relation == 1
				&& play.position.getFen().startsWith(play.game.fen.split(" ")[0] + " "));
	}

	/** Waits for the opponent's offer of the kind, and answers it. */
	static void answer(OnlinePlayActivity play, String type, int button) {
		// Checking the offer's type stops a still-showing dialog of another kind from being
		// answered.
		Online.await(() -> play.dialogs.offerDialog != null && play.dialogs.offerDialog.isShowing()
				&& type.equals(play.dialogs.offer.type));
		Online.press(button);
	}

	@Test
	public void aGameOnTheBoardWithOffersBothWaysResultsRematchesAndItsSavedGames() throws Exception {
		Online.settings("fics", null, null, true);
		// With online_save_pgn on, finished games go to online_games.pgn in external storage,
		// which is read back at the end.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("online_save_pgn", true).commit();
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		ListView seeks = home.get().findViewById(android.R.id.list);
		Online.await(() -> seeks.getCount() == 5);
		shadowOf(seeks).performItemClick(1);
		// Item 0 of seek row 1's dialog accepts it, and the play screen starts from the intent
		// that follows.
		Online.press(0);
		OnlinePlayActivity play = Boards.start(OnlinePlayActivity.class, Online.started(OnlinePlayActivity.class)).get();
		ServerConnection game = play.game;
		yourTurn(play);
		for (long clock : new long[] { play.boardController.whiteTime, play.boardController.blackTime })
			assertTrue(clock > 170000 && clock <= 180000);

		Boards.menu(play, R.id.menu_online_offer_draw);
		state(play, 6);
		// Carol accepts the draw offer, so the game ends with the drawn result.
		assertEquals("1/2-1/2", game.gameResult);

		Boards.menu(play, R.id.menu_rematch);
		state(play, 5);
		yourTurn(play);
		// Carol offers to abort after her first move, then a draw, then to take her move back.
		if (game.username.equals(game.whiteName))
			move(play);
		answer(play, "abort", DialogInterface.BUTTON_NEGATIVE);
		play.onBackward();
		Online.press(DialogInterface.BUTTON_POSITIVE);
		answer(play, "draw", DialogInterface.BUTTON_NEGATIVE);
		move(play);
		// The time is taken before accepting, so lastStyleTime later than it proves a board update
		// came after the takeback.
		long replied = System.currentTimeMillis();
		answer(play, "takeback", DialogInterface.BUTTON_POSITIVE);
		Online.await(() -> game.consoleLog.indexOf("You accept the takeback offer from Carol.") >= 0 && game.lastStyleTime > replied);
		yourTurn(play);
		Boards.menu(play, R.id.menu_online_offer_abort);
		Online.press(DialogInterface.BUTTON_POSITIVE);
		state(play, 6);
		// An accepted abort ends the game with "*".
		assertEquals("*", game.gameResult);

		Boards.menu(play, R.id.menu_rematch);
		state(play, 5);
		yourTurn(play);
		// Moves before the resignation; Carol offers again as she moves. The user takes a whole
		// move back with the board's back button and plays on.
		if (game.username.equals(game.whiteName))
			move(play);
		answer(play, "abort", DialogInterface.BUTTON_NEGATIVE);
		move(play);
		answer(play, "draw", DialogInterface.BUTTON_NEGATIVE);
		yourTurn(play);
		String shown = game.fen;
		play.onBackward();
		Online.press(DialogInterface.BUTTON_NEUTRAL);
		// The neutral button of the back button's dialog takes a whole move back, which the server
		// shows as a changed position.
		Online.await(() -> !shown.equals(game.fen));
		move(play);
		answer(play, "takeback", DialogInterface.BUTTON_NEGATIVE);
		Boards.menu(play, R.id.menu_online_resign);
		Online.press(DialogInterface.BUTTON_POSITIVE);
		state(play, 6);
		// Resigning loses, so a user who is white gets 0-1.
		assertEquals(game.username.equals(game.whiteName) ? "0-1" : "1-0", game.gameResult);
		String pgn = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "online_games.pgn").toPath()));
		// Splitting on the Result tag gives one more part than there are tags: 4 parts for the
		// draw, the abort and the resignation.
		assertEquals(3, pgn.split("\\[Result ").length - 1);
		// The last game is saved with its moves from the start, and they lead to its final position.
		PgnGame saved = PgnParser.parse(pgn.substring(pgn.lastIndexOf("[Event ")));
		assertNull(saved.fen);
		ChessPosition replayed = new ChessPosition();
		MoveNavigator.replayAllMoves(replayed, saved);
		String[] last = game.fen.split(" ");
		// At least 3 plies must replay, and the placement and side to move must match the server's
		// final position.
		assertTrue(replayed.endPly >= 3 && replayed.getFen().startsWith(last[0] + " " + last[1] + " "));
		Online.leave(home);
	}

	@Test
	public void theDrawersLogoutAndTheNotificationsDisconnectEndTheConnectionAndTheService() {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		ListView drawer = ((ViewGroup) home.get().findViewById(R.id.Sidebar)).findViewById(android.R.id.list);
		// The drawer's last row logs out, which drops the connection to state 0, makes the service
		// stop itself and finishes the home.
		shadowOf(drawer).performItemClick(drawer.getCount() - 1);
		Online.await(() -> Online.service.get().connection.connectionState == 0);
		assertTrue(shadowOf(Online.service.get()).isStoppedBySelf());
		assertTrue(home.get().isFinishing());
		Online.leave(home);

		home = Online.home(4);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Actions appear on the notification only after the login, so the wait comes before
		// reading them.
		Online.await(() -> shadowOf(manager).getNotification(851711).actions != null);
		// The first action's pending intent holds the intent that starts DisconnectActivity;
		// building that screen ends the connection the same way as the logout.
		Intent disconnect = shadowOf(shadowOf(manager).getNotification(851711).actions[0].actionIntent).getSavedIntent();
		DisconnectActivity activity = Robolectric.buildActivity(DisconnectActivity.class, disconnect).setup().get();
		Online.await(() -> Online.service.get().connection.connectionState == 0);
		assertTrue(shadowOf(Online.service.get()).isStoppedBySelf());
		assertTrue(activity.isFinishing());
		Online.leave(home);
	}
}
