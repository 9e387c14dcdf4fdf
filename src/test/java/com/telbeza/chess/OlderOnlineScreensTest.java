/*
 * Exercises the older online screens against local servers that the Online helper starts before
 * each test and stops after it. The seek list is tested with its filter, sort, item actions and
 * per-server menus, then a conversation with a player and one in a channel, then the game list.
 * Screens are mostly opened by open, which writes the login settings, gets the service and waits
 * until the screen's connection reaches connectionState 4. The sent helper checks commands by
 * replacing the connection sender's outgoing queue with one that also records each command.
 * Replies are checked by polling console logs, list counts and connection fields with
 * Online.await.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.prireto.chessdroid.ChessDroidActivity;
import com.prireto.chessdroid.OnlineViewSeeksActivity;
import com.telbeza.chess.app.ChessDroidOnlineService;
import com.telbeza.chess.fics.SeekAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The intro's online screens against the stand-in: the seek list, a conversation, a game list. */
@RunWith(RobolectricTestRunner.class)
public class OlderOnlineScreensTest {
	@Before
	public void start() throws Exception {
		Online.startServers();
	}

	@After
	public void stop() throws Exception {
		Online.stopServers();
	}

	/** The framework dialog shown last. */
	static AlertDialog shown() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the framework dialog shown last, or picks its item. */
	static void pick(int which) {
		// A non-negative value is a list position, while the DialogInterface button constants are
		// negative and select a button.
		if (which >= 0)
			shadowOf(shown().getListView()).performItemClick(which);
		else
			shown().getButton(which).performClick();
		Online.idle();
	}

	/** Logs in with the settings and opens the screen, until the state is reached. */
	static <T extends OnlineActivity> ActivityController<T> open(Class<T> type, Intent intent, String server) {
		// The settings are written before the service is obtained, so the service logs in to the
		// named server.
		Online.settings(server, null, null, true);
		Online.service();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// The test acts only once the screen's connection exists and has reached state 4.
		Online.await(() -> controller.get().connection != null && controller.get().connection.connectionState == 4);
		return controller;
	}

	/** Records the commands the screen's connection sends from now on. */
	static List<String> sent(OnlineActivity activity) {
		List<String> sent = Collections.synchronizedList(new ArrayList<>());
		// The replacement still calls super.add, so each command goes on into the queue the sender
		// uses. Only commands added after this call are recorded.
		activity.connection.sender.outgoing = new LinkedList<String>() {
			@Override
			public boolean add(String command) {
				sent.add(command);
				return super.add(command);
			}
		};
		return sent;
	}

	/** The ids of the items of the options menu the screen shows. */
	static List<Integer> menu(OnlineActivity activity) {
		// Idling first runs pending main-looper work so the options menu read next is current.
		Online.idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	/** Sends the menu's play, observe or finger dialog. */
	static void playObserveOrFinger(OnlineActivity seeks, int choice, String target) {
		// Menu item 100 opens the dialog. The radio button picks play, observe or finger, and the
		// text field holds the player or game.
		shadowOf(seeks).clickMenuItem(100);
		((RadioButton) shown().findViewById(choice)).setChecked(true);
		((EditText) shown().findViewById(R.id.ObservePlayerOrGame)).setText(target);
		pick(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void theSeekListShowsRefreshesFiltersSortsAndActsOnSeeksItsMenusSendEachServersCommandsAndTheIntroEndsTheSession() {
		// As Android does on a first "Play online": the screen the intro fires resumes before the
		// service it asked for exists, which is created and connected only then.
		Online.settings("fics", null, null, true);
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, ChessDroidOnlineService.class);
		// Robolectric would deliver the binding at once, with no service: the test delivers it.
		shadowOf(app).declareComponentUnbindable(name);
		ActivityController<ChessDroidActivity> intro = Robolectric.buildActivity(ChessDroidActivity.class).setup();
		((CheckBox) intro.get().findViewById(R.id.playAsGuest)).setChecked(true);
		ArrayList<View> button = new ArrayList<>();
		intro.get().getWindow().getDecorView().findViewsWithText(button, "Play online", View.FIND_VIEWS_WITH_TEXT);
		// With guest play checked, the Play online button starts the seek screen. The screen is
		// built from the recorded intent while the intro is paused, and the intro is stopped only
		// after it.
		button.get(0).performClick();
		intro.pause();
		ActivityController<OnlineViewSeeksActivity> controller = Robolectric.buildActivity(OnlineViewSeeksActivity.class,
				shadowOf(intro.get()).getNextStartedActivity()).setup();
		intro.stop();
		OnlineViewSeeksActivity seeks = controller.get();
		((OnlineActivity) seeks).serviceConnection.onServiceConnected(name, Online.service().onBind(null));
		ListView list = seeks.findViewById(R.id.SeekList);
		SeekAdapter adapter = (SeekAdapter) list.getAdapter();
		// Five seeks are listed once the first refresh arrives.
		Online.await(() -> list.getCount() == 5);

		seeks.onFilterAction(null);
		((CheckBox) shown().findViewById(R.id.SeekFilterComputer)).setChecked(false);
		pick(DialogInterface.BUTTON_POSITIVE);
		// Unchecking the computer filter leaves two of the five seeks.
		assertEquals(2, list.getCount());
		seeks.onSortAction(null);
		((Spinner) shown().findViewById(R.id.SeekSortCriteria)).setSelection(1);
		((CheckBox) shown().findViewById(R.id.SeekSortAscending)).setChecked(false);
		// Sort criterion 1, descending, must put the seek asserted next at the top.
		pick(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Alice", adapter.getSeek(0).userName);
		// Reopening both dialogs shows the saved choices, and the sort direction is kept in the
		// default preferences.
		seeks.onFilterAction(null);
		assertFalse(((CheckBox) shown().findViewById(R.id.SeekFilterComputer)).isChecked());
		seeks.onSortAction(null);
		assertEquals(1, ((Spinner) shown().findViewById(R.id.SeekSortCriteria)).getSelectedItemPosition());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(seeks).getBoolean("online_seek_sort_ascending", true));

		List<String> sent = sent(seeks);
		playObserveOrFinger(seeks, R.id.FingerPlayer, "Dave");
		assertEquals("finger Dave", sent.get(sent.size() - 1));
		// The finger reply shows in the output dialog, after its sender is recorded as the
		// connection's last sender.
		Online.await(() -> "Dave".equals(seeks.connection.lastSender) && ((OnlineActivity) seeks).online.outputDialog != null
				&& ((OnlineActivity) seeks).online.outputDialog.isShowing());
		playObserveOrFinger(seeks, R.id.Play, "Carol");
		assertEquals("play Carol", sent.get(sent.size() - 1));
		// The refresh loop drops the seek that was taken, and shows it again when the robot seeks anew.
		Online.await(() -> seeks.connection.connectionState == 5 && list.getCount() == 1);
		// Resigning ends the game; the connection then reaches state 6 and the robot's new seek
		// makes two rows.
		seeks.connection.sendCommand("resign");
		Online.await(() -> seeks.connection.connectionState == 6 && list.getCount() == 2);
		playObserveOrFinger(seeks, R.id.Observe, "Dave");
		assertEquals("observe Dave", sent.get(sent.size() - 1));
		Online.await(() -> seeks.connection.consoleLog.indexOf("You are now observing game") >= 0);

		// The first seek's item dialog, titled with its player, is opened afresh before each pick.
		// Item 1 brings a message back from that player, item 2 opens a conversation with them,
		// item 3 puts them on the notify list, and item 0 accepts the seek by its index.
		shadowOf(list).performItemClick(0);
		assertEquals("Alice", shadowOf(shown()).getTitle());
		pick(1);
		Online.await(() -> "Alice".equals(seeks.connection.lastSender));
		shadowOf(list).performItemClick(0);
		pick(2);
		Online.started(OnlineChatConversationActivity.class);
		assertEquals("Alice", OnlineChatConversationActivity.channel);
		shadowOf(list).performItemClick(0);
		pick(3);
		Online.await(() -> seeks.connection.getNotifyList().contains("Alice"));
		shadowOf(list).performItemClick(0);
		pick(0);
		assertEquals("play " + adapter.getSeek(0).index, sent.get(sent.size() - 1));
		Online.await(() -> seeks.connection.connectionState == 5 && seeks.connection.relation == 1);
		seeks.connection.sendCommand("resign");
		Online.await(() -> seeks.connection.connectionState == 6);

		// The menu depends on the server. With the "fics" setting, items 102 to 106 send the
		// observe and exl commands asserted below, and item 107 is absent.
		List<Integer> fics = menu(seeks);
		assertTrue(fics.containsAll(Arrays.asList(100, 102, 103, 104, 105, 106)) && !fics.contains(107));
		sent.clear();
		for (int id : new int[] { 102, 103, 104, 105, 106 })
			shadowOf(seeks).clickMenuItem(id);
		assertEquals(Arrays.asList("observe /l", "observe /b", "observe /s", "exl", "observe LectureBot"), sent);

		controller.pause().stop().destroy();
		// Back at the intro, the session ends: the connection closes and the service stops.
		Robolectric.buildActivity(ChessDroidActivity.class).setup();
		Online.await(() -> shadowOf(Online.service.get()).isStoppedBySelf());
		Online.service.destroy();

		// Logged in with the "icc" setting, the same screen offers 107 and 108 in place of 106.
		// Its items send the follow, examine and play commands asserted below.
		ActivityController<OnlineViewSeeksActivity> iccController = open(OnlineViewSeeksActivity.class, null, "icc");
		ListView iccList = iccController.get().findViewById(R.id.SeekList);
		Online.await(() -> iccList.getCount() > 0);
		List<Integer> icc = menu(iccController.get());
		assertTrue(icc.containsAll(Arrays.asList(100, 102, 103, 104, 105, 107, 108)) && !icc.contains(106));
		List<String> iccSent = sent(iccController.get());
		for (int id : new int[] { 102, 103, 104, 105, 107, 108 })
			shadowOf(iccController.get()).clickMenuItem(id);
		assertEquals(Arrays.asList("follow *BR-C", "follow *bR-C", "follow *sR-C", "examine -1", "play ProblemBot", "play TrainingBot"), iccSent);
		Online.leave(iccController);
	}

	/** Says a line in the conversation, and waits until the text shows it and the answer. */
	static void say(OnlineChatConversationActivity chat, String line, String answer) {
		((EditText) chat.findViewById(R.id.CommandEditText)).setText(line);
		chat.findViewById(R.id.ConsoleSendCommand).performClick();
		TextView text = chat.findViewById(R.id.ConsoleTextView);
		// The text must show the line after a colon and the expected answer, and the input field
		// must be empty after sending.
		Online.await(() -> text.getText().toString().contains(": " + line) && text.getText().toString().contains(answer));
		assertEquals("", ((EditText) chat.findViewById(R.id.CommandEditText)).getText().toString());
	}

	@Test
	public void aConversationWithAPlayerAndOneInAChannelSendAndReceive() {
		// The static channel field names the partner before the screen is created, as the seek
		// list's item 2 sets it.
		OnlineChatConversationActivity.channel = "Alice";
		ActivityController<OnlineChatConversationActivity> controller = open(OnlineChatConversationActivity.class, null, "fics");
		OnlineChatConversationActivity chat = controller.get();
		assertEquals("Alice", ((TextView) chat.findViewById(R.id.ActionBarTitle)).getText().toString());
		say(chat, "hello", "Alice: I'm free; answer my seek");
		// Closing the conversation drops its buffer from the connection and finishes the screen.
		chat.onCloseAction(null);
		assertFalse(chat.connection.channelBuffers.containsKey("Alice"));
		assertTrue(chat.isFinishing());
		controller.pause().stop().destroy();

		// Channel "1" shows under its title. The server confirms adding the channel, and pausing
		// the screen later makes the server confirm its removal.
		OnlineChatConversationActivity.channel = "1";
		controller = Robolectric.buildActivity(OnlineChatConversationActivity.class).setup();
		OnlineChatConversationActivity channel = controller.get();
		assertEquals("Newcomers", ((TextView) channel.findViewById(R.id.ActionBarTitle)).getText().toString());
		Online.await(() -> channel.connection.consoleLog.indexOf("[1] added to your channel list.") >= 0);
		// A channel's own lines come back from the server.
		say(channel, "hi all", "hi all");
		// The list action starts the chat list screen.
		channel.onListAction(null);
		assertEquals(OnlineChatActivity.class.getName(), shadowOf(channel).getNextStartedActivity().getComponent().getClassName());
		controller.pause();
		Online.await(() -> channel.connection.consoleLog.indexOf("[1] removed from your channel list.") >= 0);
		Online.leave(controller);
	}

	@Test
	public void theGameListShowsTheListedGamesMailsAndExaminesAHistoryGameAndObservesALiveOne() {
		ActivityController<OnlineGameListActivity> controller = open(OnlineGameListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OnlineGameListActivity.class), "fics");
		OnlineGameListActivity games = controller.get();
		ListView list = games.findViewById(R.id.GameList);
		// Playing and resigning one game puts it in the history, which the history command lists
		// as a single row.
		games.connection.sendCommand("play Carol");
		Online.await(() -> games.connection.connectionState == 5);
		games.connection.sendCommand("resign");
		Online.await(() -> games.connection.connectionState == 6);
		games.connection.sendCommand("history");
		Online.await(() -> list.getCount() == 1);
		shadowOf(list).performItemClick(0);
		String players = shadowOf(shown()).getTitle().toString(), guest = games.connection.username;
		// The title names the two players in either order, since the guest may have had either
		// colour.
		assertTrue(players.equals(guest + " - Carol") || players.equals("Carol - " + guest));
		// Item 1 mails the game: a toast at once, then the server's confirmation in the console.
		pick(1);
		assertEquals(games.getString(R.string.online_game_list_game_emailed), ShadowToast.getTextOfLatestToast());
		Online.await(() -> games.connection.consoleLog.indexOf("Game 0 of " + games.connection.username + " has been mailed") >= 0);
		shadowOf(list).performItemClick(0);
		// Item 0 examines the game, which the connection reports through isExamining.
		pick(0);
		Online.await(() -> games.connection.isExamining());

		// The robots play one blitz game after another; between two, no game is listed.
		for (int i = 0; i < 20 && !"games".equals(games.connection.listType); i++) {
			// Each round sends the command and polls up to 50 times at 20 ms, about one second,
			// for the list type to become "games". There are at most 20 rounds.
			games.connection.sendCommand("games /b");
			for (int j = 0; j < 50 && !"games".equals(games.connection.listType); j++) {
				Online.idle();
				Online.sleep(20);
			}
		}
		Online.await(() -> list.getCount() == 1);
		// Tapping the one live game observes it.
		shadowOf(list).performItemClick(0);
		Online.await(() -> games.connection.consoleLog.indexOf("You are now observing game") >= 0);
		Online.leave(controller);
	}
}
