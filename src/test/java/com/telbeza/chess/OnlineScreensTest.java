/*
 * Drives the online home's other screens through Robolectric against servers that
 * ChessServer.start opens before each test and that are closed after it. Each test writes the
 * online settings, logs in through Online.home until connection state 4, and switches screens by
 * drawer row or menu item. It then polls with Online.await, which idles the main looper every 20
 * ms, for what the server's answer changes: console log text, list counts or chat text. Each test
 * ends with Online.leave, so the connection, screen and service are gone before the servers close.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeza.chess.app.ChessDroidOnlineActivity;
import com.telbeza.chess.fics.ServerConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The online home's other screens against the stand-in: observing, chat, console, messages, events, game lists. */
@RunWith(RobolectricTestRunner.class)
public class OnlineScreensTest {
	@Before
	public void start() throws Exception {
		// Online.servers is a static field, so each test replaces the previous test's list with
		// freshly started servers.
		Online.startServers();
	}

	@After
	public void stop() throws Exception {
		// Closes each server in the list that start filled, after the test's own Online.leave.
		Online.stopServers();
	}

	@Test
	public void gamesAreObservedFromTheListFollowedByPresetAndLeftAndAGamesMenuOpensItsChat() throws Exception {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		// Drawer row 2 opens the games list, whose requests go to the server at once.
		Online.drawer(home.get(), 2);
		// The screen asks twice at first (its type's selection asks again); its refresh asks once.
		Online.await(() -> home.get().connection.consoleLog.indexOf("games displayed.") >= 0);
		// A refresh after the first answers have arrived, so the list is filled from the latest
		// reply.
		shadowOf(home.get()).clickMenuItem(R.id.menu_refresh);
		ListView games = Online.list(home.get());
		Online.await(() -> games.getCount() == 1);
		shadowOf(games).performItemClick(0);
		// Clicking the one game starts the play screen; its intent is taken from the application's
		// started activities.
		OnlinePlayActivity observing = Boards.start(OnlinePlayActivity.class, Online.started(OnlinePlayActivity.class)).get();
		ServerConnection game = observing.game;
		// The first wait makes sure a position has arrived; the second needs a different one that
		// the board also shows. Only the placement field before the first space is compared, and
		// the trailing space stops a shorter placement from matching as a prefix.
		Online.await(() -> game.isIdle() && game.fen != null);
		String fen = game.fen;
		Online.await(() -> !fen.equals(game.fen) && observing.position.getFen().startsWith(game.fen.split(" ")[0] + " "));

		Boards.menu(observing, R.id.menu_online_chat);
		OnlineChatActivity chat = Robolectric.buildActivity(OnlineChatActivity.class, Online.started(OnlineChatActivity.class)).setup().get();
		Online.send(chat, R.id.ChatEditText, "nice game");
		Online.await(() -> ((TextView) chat.findViewById(R.id.ChatTextView)).getText().toString().contains("nice game"));
		// An answer to a later command comes after anything the kibitz brought back: the line shows once.
		game.sendCommand("resume");
		Online.await(() -> game.consoleLog.indexOf("There are no adjourned games.") >= 0);
		// The -1 limit keeps trailing empty parts, so text holding "nice game" exactly once splits
		// into 2 parts, and a repeated line would give 3.
		assertEquals(2, ((TextView) chat.findViewById(R.id.ChatTextView)).getText().toString().split("nice game", -1).length);
		// Leaving an observed game returns the shared connection to state 4 and finishes the
		// screen.
		observing.onExitKey();
		assertEquals(4, game.connectionState);
		assertTrue(observing.isFinishing());

		// The home is paused and resumed before its menu is used again.
		home.pause().resume();
		shadowOf(home.get()).clickMenuItem(R.id.menu_follow);
		// The follow menu opens a dialog holding a list; picking row 1 makes the connection reach
		// state 5 and opens a play screen.
		shadowOf((ListView) Online.dialog().findViewById(android.R.id.list)).performItemClick(1);
		Online.await(() -> game.connectionState == 5);
		OnlinePlayActivity following = Boards.start(OnlinePlayActivity.class, Online.started(OnlinePlayActivity.class)).get();
		following.onExitKey();
		assertEquals(4, game.connectionState);
		Online.leave(home);
	}

	@Test
	public void channelsFriendsAndConversationsCarryTellsBothWays() {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		OnlineActivity activity = home.get();
		Online.drawer(activity, 3);
		// The channels page exists only once the chat fragment has built it, so the null check
		// must come first; the server lists 12 channels.
		Online.await(() -> pages(activity).channelsFragment != null && pages(activity).channelsFragment.listView.getCount() == 12);
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Online.press(5);
		ListView channels = pages(activity).channelsFragment.listView;
		// Adding through dialog item 5 shows the new row at once, so no wait is needed before
		// counting 13.
		assertEquals(13, channels.getCount());
		shadowOf(channels).performItemClick(12);
		Online.press(0);
		Online.send(activity, R.id.ChatEditText, "hello all");
		Online.await(() -> chatText(activity).contains("hello all"));
		shadowOf(activity).clickMenuItem(R.id.menu_close);
		// Closing the channel's chat is only confirmed by the server's removal line in the console
		// log.
		Online.await(() -> activity.connection.consoleLog.indexOf("[50] removed from your channel list.") >= 0);

		((OnlineChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat")).pager.setCurrentItem(1);
		Online.idle();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		((EditText) Online.dialog().findViewById(R.id.PlayerName)).setText("Alice");
		Online.press(DialogInterface.BUTTON_POSITIVE);
		ListView friends = pages(activity).friendsFragment.listView;
		Online.await(() -> friends.getCount() == 1);
		shadowOf(friends).performItemClick(0);
		// Item 1 of a friend's dialog makes the server's answer appear in the output dialog.
		Online.press(1);
		Online.await(() -> activity.online.outputDialog != null && activity.online.outputDialog.isShowing());
		shadowOf(friends).performItemClick(0);
		Online.press(2);
		Online.send(activity, R.id.ChatEditText, "hi there");
		// Item 2 opens a conversation; the server answers the tell with a line containing "answer
		// my seek".
		Online.await(() -> chatText(activity).contains("answer my seek"));
		shadowOf(activity).clickMenuItem(R.id.menu_list);

		// The list menu shows the conversations page, which holds the one conversation just made;
		// picking it must bring back both lines.
		Online.await(() -> pages(activity).currentFragment != null && pages(activity).currentFragment.listView.getCount() == 1);
		shadowOf(pages(activity).currentFragment.listView).performItemClick(0);
		Online.await(() -> chatText(activity).contains("hi there") && chatText(activity).contains("answer my seek"));
		shadowOf(activity).clickMenuItem(R.id.menu_list);
		Online.await(() -> pages(activity).friendsFragment != null && pages(activity).friendsFragment.listView.getCount() == 1);
		shadowOf(pages(activity).friendsFragment.listView).performItemClick(0);
		// Item 5 of the friend's dialog removes her, leaving the list empty.
		Online.press(5);
		Online.await(() -> pages(activity).friendsFragment.listView.getCount() == 0);
		Online.leave(home);
	}

	@Test
	public void theConsoleSendsARawCommandAndShowsTheAnswer() {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		shadowOf(home.get()).clickMenuItem(R.id.menu_online_console);
		Online.idle();
		Online.send(home.get(), R.id.CommandEditText, "finger Alice");
		// The console shows the raw answer the server sends to finger.
		Online.await(() -> ((TextView) home.get().findViewById(R.id.ConsoleTextView)).getText().toString().contains("Finger of Alice"));
		Online.leave(home);
	}

	@Test
	public void messagesAreWrittenListedReadAndDeleted() {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		OnlineActivity activity = home.get();
		Online.drawer(activity, 4);
		// The messages list only becomes visible once the server's list has come back.
		Online.await(() -> Online.list(activity).getVisibility() == View.VISIBLE);
		shadowOf(activity).clickMenuItem(R.id.menu_compose);
		Online.idle();
		((EditText) activity.findViewById(R.id.PlayerName)).setText("Alice");
		Online.send(activity, R.id.Text, "hello");
		Online.await(() -> activity.connection.consoleLog.indexOf("The following message was sent to Alice: hello") >= 0);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Online.await(() -> Online.list(activity).getCount() == 1);
		shadowOf(Online.list(activity)).performItemClick(0);
		Online.idle();
		// Opening the one listed message shows the server's reply text, read synchronously after
		// idling.
		assertEquals("Got your message: hello", ((TextView) activity.findViewById(R.id.Text)).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_close);
		// Closing deletes message 1; both the server's confirmation and an empty list are awaited.
		Online.await(() -> activity.connection.consoleLog.indexOf("Message 1 cleared.") >= 0 && Online.list(activity).getCount() == 0);
		Online.leave(home);
	}

	@Test
	public void iccEventsAreListedJoinedAndWatched() {
		// The ICC server is used because its drawer row 5 shows events in a RecyclerView.
		Online.settings("icc", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		OnlineActivity activity = home.get();
		Online.drawer(activity, 5);
		RecyclerView events = activity.findViewById(R.id.recycler_view);
		Online.await(() -> events.getAdapter().getItemCount() == 2);
		// The RecyclerView is measured and laid out at 480 by 800, since
		// findViewHolderForAdapterPosition only finds holders of laid-out rows.
		events.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		events.layout(0, 0, 480, 800);
		events.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.join).performClick();
		// Joining event 1 opens a channel buffer keyed "TD", whose text must name this session's
		// username.
		Online.await(() -> activity.connection.channelBuffers.containsKey("TD")
				&& activity.connection.channelBuffers.get("TD").indexOf("Training swiss: TrainingBot, " + activity.connection.username) >= 0);
		events.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.watch).performClick();
		// Watching event 0 observes a game with Dave as white and starts the play screen.
		Online.await(() -> activity.connection.connectionState == 5 && "Dave".equals(activity.connection.whiteName));
		Online.started(OnlinePlayActivity.class);
		Online.leave(home);
	}

	@Test
	public void aHistoryGameIsMailedAndExaminedAndTheGamesListObservesAGame() {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		OnlineActivity activity = home.get();
		// A game against Carol is started and resigned from the console, so it enters the history;
		// state 6 is reached after the resignation.
		activity.connection.sendCommand("play Carol");
		Online.await(() -> activity.connection.connectionState == 5);
		activity.connection.sendCommand("resign");
		Online.await(() -> activity.connection.connectionState == 6);
		Online.drawer(activity, 5);
		// On FICS, drawer row 5 lists that one history game.
		Online.await(() -> Online.list(activity).getCount() == 1);
		shadowOf(Online.list(activity)).performItemClick(0);
		// Dialog item 1 mails the game: a toast shows at once, while the server's confirmation is
		// awaited afterwards.
		Online.press(1);
		assertEquals("The game was mailed to you", ShadowToast.getTextOfLatestToast());
		Online.await(() -> activity.connection.consoleLog.indexOf("Game 0 of " + activity.connection.username + " has been mailed") >= 0);
		shadowOf(Online.list(activity)).performItemClick(0);
		// Item 0 examines the game, which puts the connection into examining and starts the play
		// screen.
		Online.press(0);
		Online.await(() -> activity.connection.isExamining());
		Online.started(OnlinePlayActivity.class);

		shadowOf(activity).clickMenuItem(R.id.menu_online_console);
		Online.idle();
		Online.send(activity, R.id.CommandEditText, "games /b");
		// The "games /b" answer switches the home to the fragment tagged game_list, whose one row
		// is clicked to observe it.
		Online.await(() -> "game_list".equals(activity.getCurrentFragmentTag()) && Online.list(activity).getCount() == 1);
		shadowOf(Online.list(activity)).performItemClick(0);
		Online.await(() -> activity.connection.consoleLog.indexOf("You are now observing game") >= 0);
		Online.leave(home);
	}

	/** The chat screen's pages, as the screen shows them now. */
	static ChatPagerAdapter pages(OnlineActivity activity) {
		// Looked up on each call, so polling conditions see the adapter of the chat fragment as it
		// is now.
		return ((OnlineChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat")).pagerAdapter;
	}

	/**
	 * Text of the chat screen's view, read fresh each time for polling.
	 */
	static String chatText(OnlineActivity activity) {
		return ((TextView) activity.findViewById(R.id.ChatTextView)).getText().toString();
	}
}
