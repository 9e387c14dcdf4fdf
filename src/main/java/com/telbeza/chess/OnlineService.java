/*
 * Background service that holds one online chess session and shows it in a foreground
 * notification. connect reads the server, login and option preferences and builds a
 * ServerConnection with this service as its listener. It then goes foreground and starts run on a
 * new thread, which creates the ChessConnection and waits while the state is 1 or 2. The
 * connection reports back through onEvent, which refreshes the notification, opens
 * OnlinePlayActivity when the state becomes 5, and stops the service at 0 or below. onEvent also
 * passes every event on to handler if one is set. Clients bind through LocalBinder or read the
 * static instance.
 */
package com.telbeza.chess;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telbeza.chess.fics.ChannelEventListener;
import com.telbeza.chess.fics.ChessClubConnection;
import com.telbeza.chess.fics.ServerConnection;
import com.telbeza.chess.fics.connection.ChessConnection;

import java.util.UUID;

public abstract class OnlineService extends Service implements ChannelEventListener, Runnable {
	private final IBinder binder = new LocalBinder();
	public ServerConnection connection;
	Thread thread;
	boolean stopping = false;
	Handler handler;
	/**
	 * The service while it runs: it holds the open online session.
	 */
	static OnlineService instance;

	/**
	 * Null before onCreate and after onDestroy.
	 */
	public static OnlineService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	private Notification buildNotification() {
		String title;
		String message;
		boolean isPlay;
		// The state picks the text: connecting while stopping or at 0 or below, the two players
		// and the last move at 5, otherwise the server and the username.
		if (stopping || connection.connectionState <= 0) {
			title = getString(R.string.online_connecting);
			message = "";
			isPlay = false;
		} else if (connection.connectionState == 5) {
			title = connection.whiteName + " " + getString(R.string.vs) + " " + connection.blackName;
			isPlay = true;
			if ("none".equals(connection.lastMoveSan)) {
				message = "";
			} else if (connection.moveCount%2 == 1) {
				message = (connection.moveCount+1) / 2 + ". " + connection.lastMoveSan;
			} else {
				message = (connection.moveCount+1) / 2 + "... " + connection.lastMoveSan;
			}
		} else {
			title = getString(connection.serverType == 1 ? R.string.online_connected_to_fics : R.string.online_connected_to_icc);
			message = getString(R.string.online_connected_as) + " " + connection.username;
			isPlay = false;
		}

		Intent notificationIntent;
		// During play a tap opens the game screen; otherwise it opens the subclass's activity.
		if (isPlay) {
			notificationIntent = new Intent(this, OnlinePlayActivity.class);
		} else {
			notificationIntent = new Intent(this, getActivityClass());
		}
		notificationIntent.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification_icon).setContentTitle(title).setContentText(message).setPriority(Notification.PRIORITY_HIGH).setColor(getResources().getColor(R.color.notification)).setContentIntent(contentIntent);

		// The disconnect action is only added above state 2.
		if (connection != null && connection.connectionState > 2) {
			PendingIntent pendingDisconnect = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), DisconnectActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
			builder.addAction(R.drawable.notification_close, getString(R.string.menu_online_disconnect), pendingDisconnect);
		}

		return builder.build();
	}

	private void updateNotification() {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		Notification notification = buildNotification();
		// Uses the same id as startForeground in connect, so this replaces the foreground
		// notification in place.
		notificationManager.notify(851711, notification);
	}

	public final ServerConnection connect() {
		stopping = false;
		// A live connection is returned as is; a new one is built only when none exists or its
		// state is 0 or below.
		if (connection == null || connection.connectionState <= 0) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String host = prefs.getString("online_server", ((BaseApplication) getApplication()).getServerName());
			connection = ServerConnection.create(host);
			connection.listener = this;
			// Only the icc host gets a client id, and the stored id is the hashed form of a random
			// UUID.
			if ("icc".equals(host)) {
				// Per-install id, generated once and kept in the preferences
				SharedPreferences devicePrefs = PreferenceManager.getDefaultSharedPreferences(this);
				if (devicePrefs.getString("device_id", null) == null) {
					String uuid = UUID.randomUUID().toString();
					SharedPreferences.Editor editor = devicePrefs.edit();
					editor.putString("device_id", Md5Util.hashId(uuid));
					editor.commit();
				}
				connection.clientId = devicePrefs.getString("device_id", null);
			}
			connection.guestLogin = prefs.getBoolean("online_guest", true);
			((BaseApplication)getApplication()).guestLogin = connection.guestLogin;
			String login = prefs.getString("online_login", "");
			connection.loginName = login == null ? null : login.trim();
			connection.password = prefs.getString("online_password", "");
			connection.useTimeseal = prefs.getBoolean("online_timeseal", true);
			connection.useAlternativePort = prefs.getBoolean("online_use_alternative_port", false);
			connection.syncEnabled = prefs.getBoolean("online_resume", true);
			// Foreground starts before the thread, so the notification is already up while
			// connecting.
			startForeground(851711, buildNotification());
			thread = new Thread(this);
			thread.start();
		}
		return connection;
	}

	public final void disconnect() {
		// While stopping is set, the notification shows the connecting text; connect clears the
		// flag again.
		stopping = true;
		if (connection != null)
			connection.disconnect(0);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // START_STICKY asks the system to recreate the service if it is killed.
	    return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		// Interrupting wakes the polling sleep in run, whose catch then ends the thread.
		if (thread != null) {
			if (thread.isAlive())
				thread.interrupt();
			thread = null;
		}
		if (connection != null && connection.connectionState > 0) {
			connection.disconnect(0);
		}
	}

	@Override
	public final void onEvent(int what, Object arg) {
		switch (what) {
		case 1001:
			updateNotification();
			break;
		case 1010:
			updateNotification();
			break;

		case 1017:
			((BaseApplication) getApplication()).premium = ((ChessClubConnection) connection).premium;
			break;

		case 1000:
			// arg holds the new connection state
			int status = (Integer) arg;
			switch (status) {
			case 4:
				updateNotification();
				break;

			case 5: {
				updateNotification();
				Intent intent = new Intent(this, OnlinePlayActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			}

			case 6:
				updateNotification();
				break;

			// States 0, -1, -2 and -3 remove the notification and stop the service; onDestroy then
			// clears instance.
			case -1:
			case -2:
			case -3:
			case 0:
				this.stopForeground(true);
				this.stopSelf();
				break;
			}
		default:
			break;
		}

		// Every event, whether handled above or not, is then forwarded with its code and argument.
		if (handler != null)
			handler.sendMessage(Message.obtain(handler, what, arg));
	}

	/**
	 * Activity that the notification opens when no game is in progress.
	 */
	public abstract Class getActivityClass();

	public final class LocalBinder extends Binder {
		/**
		 * Lets a bound client reach the service object directly.
		 */
		public final OnlineService service = OnlineService.this;
	}

	@Override
	public void run() {
		try {
			// Runs the setup only for a connection not yet started, resetting its buffers and
			// queues first.
			if (connection.connectionState <= 0) {
				ServerConnection serverConnection = connection;
				serverConnection.username = "";
				serverConnection.setState(1);
				serverConnection.inputBuffer = new StringBuffer();
				serverConnection.inputOffset = 0;
				serverConnection.responseBuffer = new StringBuffer();
				serverConnection.pendingLines.clear();
				serverConnection.seeks.clear();
				serverConnection.currentGame = null;
				// Port 23 when the alternative port is enabled, else 5000. The reader thread may hand
				// over the first line before the constructor returns: send, synchronized on the
				// ServerConnection, waits until sender is set.
				synchronized (serverConnection) {
					serverConnection.sender = new ChessConnection(serverConnection.host, serverConnection.useAlternativePort ? 23 : 5000, serverConnection.useTimeseal, serverConnection);
				}
				// Polls every 100 ms until the state leaves 1 and 2 or the connection is cleared.
				while (connection != null && (connection.connectionState == 1 || connection.connectionState == 2)) {
					Thread.sleep(100);
				}
			}
			// Notifies the handler, if any, with code 1001 once connecting has ended either way.
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, 1001));
			}
		} catch (Exception ex) {
		}
	}
}
