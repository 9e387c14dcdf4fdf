package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telbeza.chess.app.ChessDroidOnlineActivity;
import com.telbeza.chess.fics.SeekAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		return n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void guestsAndRegisteredUsersLogInWithAndWithoutTheirSealsAndRefusalsShowTheirDialogs() {
		String[][] logins = { { "fics", null, null, "true", "Connected to FICS Logged in as Guest" },
				{ "fics2", "Tester", "secret", "false", "Connected to FICS Logged in as Tester" },
				{ "icc", null, null, "true", "Connected to ICC Logged in as guest" },
				{ "icc", "Tester", "secret", "false", "Connected to ICC Logged in as Tester" } };
		for (String[] login : logins) {
			Online.settings(login[0], login[1], login[2], Boolean.parseBoolean(login[3]));
			ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
			Online.await(() -> notificationTitle().startsWith(login[4]));
			Online.leave(home);
		}

		Online.settings("fics", "Tester", "wrong", true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(-2);
		assertTrue(((OnlineActivity) home.get()).loginErrorDialog.isShowing());
		Online.leave(home);

		Online.settings("icc", "Lapsed", "secret", true);
		home = Online.home(-3);
		assertTrue(((OnlineActivity) home.get()).expiredDialog.isShowing());
		Online.leave(home);
	}

	@Test
	public void theSeekListFollowsTheSeeksAndAMatchAndAPostedSeekAnsweredByAnOfferStartGames() {
		Online.settings("fics", null, null, true);
		ActivityController<ChessDroidOnlineActivity> home = Online.home(4);
		OnlineActivity activity = home.get();
		SeekAdapter seeks = (SeekAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		Online.await(() -> seeks.getCount() == 5);
		assertEquals("ProblemBot", seeks.getSeek(0).userName);

		shadowOf(activity).clickMenuItem(R.id.menu_filter);
		((CheckBox) Online.dialog().findViewById(R.id.SeekFilterComputer)).setChecked(false);
		Online.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, seeks.getCount());
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		((Spinner) Online.dialog().findViewById(R.id.SeekSortCriteria)).setSelection(1);
		((CheckBox) Online.dialog().findViewById(R.id.SeekSortAscending)).setChecked(false);
		Online.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Alice", seeks.getSeek(0).userName);

		shadowOf(activity).clickMenuItem(R.id.menu_online_match);
		((EditText) Online.dialog().findViewById(R.id.PlayerName)).setText("Alice");
		Online.press(DialogInterface.BUTTON_POSITIVE);
		Online.started(OnlinePlayActivity.class);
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
}
