package com.telbeza.chess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import chessserver.ChessServer;

import com.telbeza.chess.app.ChessDroidOnlineActivity;
import com.telbeza.chess.app.ChessDroidOnlineService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the stand-in servers, the online settings, the service as the system runs it for
 * the screens that bind it, and waiting for the main thread to see what the server sent.
 */
final class Online {
	static List<ChessServer> servers;
	static ServiceController<ChessDroidOnlineService> service;

	static void startServers() throws Exception {
		servers = ChessServer.start();
	}

	static void stopServers() throws Exception {
		for (ChessServer server : servers)
			server.close();
	}

	/** Writes the settings the login reads; a null login is a guest's. */
	static void settings(String server, String login, String password, boolean timeseal) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("online_server", server)
				.putBoolean("online_guest", login == null).putString("online_login", login).putString("online_password", password)
				.putBoolean("online_timeseal", timeseal).commit();
	}

	/** Creates the service and hands its binder to whoever binds it. */
	static ChessDroidOnlineService service() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ChessDroidOnlineService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChessDroidOnlineService.class),
				service.get().onBind(null));
		return service.get();
	}

	/** Logs in with the settings: the service, then the online home screen, until the state is reached. */
	static ActivityController<ChessDroidOnlineActivity> home(int state) {
		ChessDroidOnlineService s = service();
		ActivityController<ChessDroidOnlineActivity> home = Robolectric.buildActivity(ChessDroidOnlineActivity.class).setup();
		await(() -> s.connection != null && s.connection.connectionState == state);
		return home;
	}

	/** Ends the session: the connection, the screen and the service. */
	static void leave(ActivityController<? extends OnlineActivity> home) {
		if (service.get().connection != null)
			service.get().connection.disconnect(0);
		home.pause().stop().destroy();
		service.destroy();
		idle();
	}

	/** The intent of the screen the service or a screen started, waiting for it. */
	static Intent started(Class<? extends android.app.Activity> type) {
		Intent intent = null;
		for (int i = 0; i < 1500 && (intent == null || !type.getName().equals(intent.getComponent().getClassName())); i++) {
			idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			sleep(20);
		}
		assertTrue("started " + type.getSimpleName(), intent != null);
		return intent;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks a row of the online home's drawer. */
	static void drawer(OnlineActivity activity, int row) {
		ListView drawer = ((ViewGroup) activity.findViewById(R.id.Sidebar)).findViewById(android.R.id.list);
		shadowOf(drawer).performItemClick(row);
		idle();
	}

	/** The list of the screen shown in the activity's fragment area. */
	static ListView list(android.app.Activity activity) {
		return ((ViewGroup) activity.findViewById(R.id.Fragment)).findViewById(android.R.id.list);
	}

	/** Types a line into a chat or console screen and sends it. */
	static void send(android.app.Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
		activity.findViewById(R.id.SendCommand).performClick();
		idle();
	}

	/** The dialog shown last. */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the dialog shown last, or picks its item. */
	static void press(int which) {
		AlertDialog dialog = dialog();
		if (which >= 0)
			shadowOf(dialog.getListView()).performItemClick(which);
		else
			dialog.getButton(which).performClick();
		idle();
	}

	/** Runs the main thread until the condition holds, for at most thirty seconds. */
	static void await(BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			sleep(20);
		}
		com.telbeza.chess.fics.ServerConnection c = service.get().connection;
		StringBuffer log = c.consoleLog;
		throw new AssertionError("timed out; state " + c.connectionState + " list " + c.listType + " " + c.historyGames.size() + " pending " + c.pendingType
				+ "; the server's last lines:\n" + log.substring(Math.max(0, log.length() - 2000)));
	}
}
