/*
 * Base screen for an online session: it keeps a background service running, attaches to the
 * service's server connection and turns the messages the service posts into status lines, dialogs,
 * fragments and server commands. onStart starts and binds the service. bindGame, reached from
 * onResume or from onServiceConnected when the resume came first, gives the service this
 * activity's handler and takes the connection. dispatchMessage drops messages while no connection
 * is held, runs the built-in reactions, then passes them to the session listener and the subclass
 * hooks. onPause detaches the handler again.
 */
package com.telbeza.chess;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeza.chess.fics.ServerConnection;
import com.telbeza.chess.preference.PreferencesFragment;

public abstract class OnlineActivity extends DrawerActivity
		implements DialogInterface.OnClickListener {
	public ServerConnection connection;
	public SharedPreferences prefs;

	/**
	 * Created during construction, so it runs on the main thread. An exception thrown while
	 * dispatching is printed and swallowed, so one bad message does not end the activity.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				OnlineActivity.this.dispatchMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	ProgressDialog progressDialog;

	boolean tracking = false;
	boolean resultPending = false;

	int lastGameState = -1;

	public boolean gameListShown = false;
	public boolean showMenu = true;
	public boolean chatShown = false;

	/**
	 * Each dialog is built on first use and reused; onClick tells them apart by comparing the
	 * clicked dialog with these fields.
	 */
	AlertDialog loginErrorDialog, seekDialog, matchDialog, expiredDialog;
	View seekView, matchView;
	MessageCallback listener;
	OnlineDialogs online;

	OnlineService service;
	/**
	 * pendingAttach marks a resume that found no bound service, so onServiceConnected calls
	 * bindGame later. firstAttach lets the first bindGame skip the stopping check.
	 */
	boolean pendingAttach = false;
	boolean firstAttach = true;
	boolean serviceBound = false;

	/**
	 * A screen that sets usesUpdateThread gets runUpdateLoop run on a thread of its own while it is
	 * resumed; onPause interrupts it.
	 */
	public boolean usesUpdateThread = false;
	Thread updateThread;

	/**
	 * Binding is asynchronous, so this may arrive after onResume has already run; pendingAttach
	 * covers that order.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			OnlineService.LocalBinder localBinder = (OnlineService.LocalBinder) binder;

			service = localBinder.service;

			serviceBound = true;

			if (pendingAttach)
				OnlineActivity.this.bindGame();

			// Message 1 has no case in dispatchMessage, but once a connection is held it still
			// reaches the listener and handleUiMessage.
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference is kept.
			serviceBound = false;
		}
	};

	public void dispatchMessage(Message msg) {
		// Before bindGame there is no connection, so every message, the listener's included, is
		// dropped here.
		if (connection == null) {
			return;
		}

		// Connection states 1 and 2 keep the status line; any other state hides it before the
		// message is handled.
		switch (connection.connectionState) {
			case 1:
			case 2:
				break;
			default:
				hideStatus();
				break;
		}

		switch (msg.what) {
			case 1002:
				online.showPendingOffer();
				break;
			case 1003:
				online.showFinger();
				// Returns at once, so neither the listener nor the hooks see this message.
				return;
			// msg.obj holds the new connection state
			case 1000: {
				// Values 1 and 2 only change the status text, -1 shows the connect error, and -2
				// and -3 open dialogs the user must answer, since they cannot be cancelled.
				switch ((Integer) msg.obj) {
					case 1:
						showStatus(R.string.online_connecting);
						break;
					case 2:
						showStatus(R.string.online_authenticating);
						break;
					case -1:
						online.showConnectError();
						break;
					case -2: {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								this);
						alertDialog.setCancelable(false);
						alertDialog.setPositiveButton(R.string.dialog_yes, this);
						// Server type 2 gets an extra neutral button and a message whose email
						// addresses are turned into links.
						if (connection.serverType == 2) {
							alertDialog.setNeutralButton(R.string.online_login_error_mail_password, this);
							loginErrorDialog = alertDialog.create();
							SpannableString msg2 = new SpannableString(
									getText(R.string.online_login_error_icc_desc));
							Linkify.addLinks(msg2, Linkify.EMAIL_ADDRESSES);
							loginErrorDialog.setMessage(msg2);
						} else {
							loginErrorDialog = alertDialog.create();
							loginErrorDialog.setMessage(getResources().getString(R.string.online_login_error_desc));
						}
						loginErrorDialog.setTitle(R.string.online_login_error);
						loginErrorDialog.show();
						// The message view exists only after show(), so it is looked up
						// afterwards; the movement method makes the links clickable.
						TextView textView = (TextView) loginErrorDialog.findViewById(android.R.id.message);
						textView.setMovementMethod(LinkMovementMethod.getInstance());
						break;
					}
					case -3: {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								this);
						alertDialog.setCancelable(false);
						alertDialog.setPositiveButton(R.string.dialog_yes, this);
						alertDialog.setNeutralButton(R.string.online_account_expired_renew, this);
						expiredDialog = alertDialog.create();
						expiredDialog.setTitle(R.string.online_account_expired);
						expiredDialog.setMessage(getResources().getString(R.string.online_account_expired_desc));
						expiredDialog.show();
						break;
					}
				}
			}
			break;
			case 1008:
				// The chat opens only when it is not already on screen.
				if (!chatShown) {
					online.showChat();
				}
				break;
			case 1019:
				// "{}" in the text is replaced by msg.obj: with obj 42 the placeholder reads "42".
				online.showSnackbar(getString(R.string.online_seek_posted).replace("{}", String.valueOf(msg.obj)));
				break;
			case 1020:
				online.showSnackbar(getString(R.string.online_seek_existing));
				break;
			case 1021:
				online.showSnackbar(getString(R.string.online_pool_waiting));
				break;
			case 1022:
				online.showSnackbar(getString(R.string.online_pool_already_in));
				break;
			case 1006:
				if (!gameListShown) {
					// The flag is set before the swap, so a repeated message does not replace the
					// fragment again.
					gameListShown = true;

					replaceFragment(new GameListFragment(), "game_list");
				}
				break;
			case 1099: {
				OnlineDialogs dialogs = online;
				// The error dialog is kept on the OnlineDialogs object and reused; only its text
				// comes from connection.errorMessage each time.
				if (dialogs.errorDialog == null) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogs.activity);
					alertDialog.setPositiveButton(R.string.dialog_yes, dialogs);
					dialogs.errorDialog = alertDialog.create();
				}
				dialogs.errorDialog.setTitle(R.string.error);
				dialogs.errorDialog.setMessage(dialogs.connection.errorMessage);
				dialogs.errorDialog.show();
				break;
			}
			case 2:
				// Posted by sendDisconnect and the disconnect menu item; the service drops the
				// connection before the screen closes.
				service.disconnect();
				finish();
				break;
			case 3:
				// Posted when the password request finishes; the progress dialog goes away before
				// the screen closes.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();
				break;
		}

		// The listener comes after the built-in reactions and receives every message that got this
		// far.
		if (listener != null) {
			listener.onMessage(msg);
		}
		// The older screens: server events first, then every message that got this far.
		if (msg.what >= 1000) {
			onServerUpdate();
		}
		handleUiMessage(msg);
	}

	/**
	 * The older screens' hooks: each message that dispatchMessage passes on, each event of the
	 * server, each click in a dialog, and the refresh loop of usesUpdateThread.
	 */
	public void handleUiMessage(Message msg) {
	}

	public void onServerUpdate() {
	}

	public void onDialogClick(DialogInterface dialog, int which) {
	}

	/**
	 * Runs on its own thread, not the main thread; it ends by returning or by throwing
	 * InterruptedException after onPause interrupts it.
	 */
	public void runUpdateLoop() throws InterruptedException {
	}

	/**
	 * An older screen sets its own layout after onCreate: it goes into the frame of the fragments,
	 * below the toolbar and the status line.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// The frame is null until a layout holding it has been set, so the first call goes to the
		// normal content view.
		ViewGroup frame = (ViewGroup) findViewById(R.id.Fragment);
		if (frame == null) {
			super.setContentView(layoutResID);
		} else {
			getLayoutInflater().inflate(layoutResID, frame);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The connection field of these dialogs is filled later by bindGame.
		online = new OnlineDialogs();
		online.init(this);
	}

	/**
	 * Stores the session state, then queues message 1001 rather than handling it at once; it has
	 * no case of its own but reaches the listener, onServerUpdate and handleUiMessage.
	 */
	public final void startGameSession(MessageCallback listener,
			boolean chatShown, boolean gameListShown,
			boolean tracking) {
		this.listener = listener;
		this.chatShown = chatShown;
		this.gameListShown = gameListShown;
		this.tracking = tracking;
		handler.sendMessage(Message.obtain(handler,
				1001));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With showMenu off no online items are added, yet true is still returned, so whatever the
		// base class adds is shown.
		if (showMenu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.online, menu);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	final void showMatchDialog(String playerName) {
		if (matchDialog != null) {
			// A null name leaves whatever name the reused dialog already holds.
			if (playerName != null) {
				((EditText) matchView.findViewById(R.id.PlayerName)).setText(playerName);
			}
			matchDialog.show();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);

			alertDialog.setPositiveButton(R.string.dialog_yes, this);
			alertDialog.setNegativeButton(R.string.dialog_no, this);
			alertDialog.setTitle(R.string.online_match);

			matchView = inflater.inflate(R.layout.online_match, null);

			((Spinner) matchView.findViewById(R.id.GameTime)).setSelection(5);

			if (playerName != null) {
				((EditText) matchView.findViewById(R.id.PlayerName)).setText(playerName);
			}

			alertDialog.setView(matchView);
			matchDialog = alertDialog.create();

			matchDialog.show();
		}
	}

	public final void openChat(String handle, boolean callFromChat) {
		// Joins the channel on the server before the chat fragment opens, so a connection must
		// already be held.
		connection.joinChannel(handle);

		Fragment fragment = new ChatFragment();
		Bundle arguments = new Bundle();
		arguments.putString("chattingWith", handle);
		arguments.putBoolean("calledFromChat", callFromChat);
		fragment.setArguments(arguments);

		replaceFragment(fragment, "chat_conversation");
	}

	public final void openHistory(String playerName, boolean calledFromGameList) {
		// For player "x" the tag is "history_x" and the command "history x"; with null both are
		// "history". The same tag already on screen is not replaced.
		String tag = "history" + (playerName != null ? "_" + playerName : "");

		if (!tag.equals(getCurrentFragmentTag())) {
			Fragment fragment = new GameListFragment();
			Bundle arguments = new Bundle();
			arguments.putString("command", "history" + (playerName != null ? " " + playerName : ""));
			arguments.putBoolean("showBackIndicator", calledFromGameList);
			fragment.setArguments(arguments);

			replaceFragment(fragment, tag);
		}
	}

	public final void postMessage(int messageId) {
		handler.sendMessage(Message.obtain(handler, messageId));
	}

	public final void showSeekDialog() {
		if (seekDialog != null) {
			seekDialog.show();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);

			alertDialog.setPositiveButton(R.string.dialog_yes, this);
			alertDialog.setNegativeButton(R.string.dialog_no, this);
			alertDialog.setTitle(R.string.online_seek);

			seekView = inflater.inflate(R.layout.online_seek, null);

			// Any exception while restoring the saved fields is printed, and the dialog is still
			// shown with whatever got set.
			try {
				((Spinner) seekView.findViewById(R.id.GameTime))
						.setSelection(prefs.getInt("online_seek_game_time", 5));
				((Spinner) seekView.findViewById(R.id.TimeInc))
						.setSelection(prefs.getInt("online_seek_time_inc", 0));
				((Spinner) seekView.findViewById(R.id.Color))
						.setSelection(prefs.getInt("online_seek_color", 0));
				((CheckBox) seekView.findViewById(R.id.AutomaticAccept))
						.setChecked(prefs.getBoolean("online_seek_automatic_accept", true));
				((Spinner) seekView.findViewById(R.id.Variant))
						.setSelection(prefs.getInt("online_seek_variant", 0));

				// Guests get an unrated seek over the full 0000-9999 range, with those fields
				// disabled or hidden; members see their saved values and no guest notice.
				if (connection.guestLogin) {
					((Spinner) seekView.findViewById(R.id.Rated)).setSelection(0);
					seekView.findViewById(R.id.Rated).setEnabled(false);
					((EditText) seekView.findViewById(R.id.EloRatingFrom)).setText("0000");
					((EditText) seekView.findViewById(R.id.EloRatingTo)).setText("9999");
					seekView.findViewById(R.id.EloRatingRow).setVisibility(View.GONE);
					((CheckBox) seekView.findViewById(R.id.UseStoredFormula)).setChecked(false);
					seekView.findViewById(R.id.UseStoredFormula).setVisibility(View.GONE);
				} else {
					((Spinner) seekView.findViewById(R.id.Rated))
							.setSelection(prefs.getInt("online_seek_rated", 1));
					((EditText) seekView.findViewById(R.id.EloRatingFrom))
							.setText(prefs.getString("online_seek_rating_from", "0000"));
					((EditText) seekView.findViewById(R.id.EloRatingTo))
							.setText(prefs.getString("online_seek_rating_to", "9999"));
					((CheckBox) seekView.findViewById(R.id.UseStoredFormula))
							.setChecked(prefs.getBoolean("online_seek_use_stored_formula", false));
					seekView.findViewById(R.id.GuestMessage).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			alertDialog.setView(seekView);
			seekDialog = alertDialog.create();
			// Keeps the soft keyboard closed when the dialog opens.
			seekDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			seekDialog.show();
		}
	}

	public final void bindGame() {
		// Only attaches after the first can end the screen when the service is stopping.
		if (firstAttach) {
			firstAttach = false;
		} else if (service.stopping) {
			finish();
			return;
		}

		// From here on the service's messages reach this activity's handler, and the same
		// connection is shared with the dialogs.
		service.handler = handler;
		connection = service.connect();
		online.connection = connection;

		lastGameState = connection.connectionState;
	}

	public final void sendDisconnect() {
		// Posting message 2 runs the disconnect on the handler after the current work, the same
		// way the menu item does.
		handler.sendMessage(Message.obtain(handler, 2));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1)
			resultPending = false;

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// The older screens' own dialogs are theirs to handle.
		onDialogClick(dialog, whichButton);
		if (dialog.equals(seekDialog)) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				int gameTimePosition = ((Spinner) seekView.findViewById(R.id.GameTime)).getSelectedItemPosition();
				int timeIncPosition = ((Spinner) seekView.findViewById(R.id.TimeInc)).getSelectedItemPosition();
				int ratedPosition = ((Spinner) seekView.findViewById(R.id.Rated)).getSelectedItemPosition();
				int colorPosition = ((Spinner) seekView.findViewById(R.id.Color)).getSelectedItemPosition();
				boolean automaticAccept = ((CheckBox) seekView.findViewById(R.id.AutomaticAccept)).isChecked();
				boolean useStoredFormula = ((CheckBox) seekView.findViewById(R.id.UseStoredFormula)).isChecked();
				String ratingFrom = ((EditText) seekView.findViewById(R.id.EloRatingFrom)).getText().toString();
				String ratingTo = ((EditText) seekView.findViewById(R.id.EloRatingTo)).getText().toString();
				int variantPosition = ((Spinner) seekView.findViewById(R.id.Variant)).getSelectedItemPosition();

				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("online_seek_color", colorPosition);
				editor.putBoolean("online_seek_automatic_accept", automaticAccept);
				editor.putBoolean("online_seek_use_stored_formula", useStoredFormula);

				// Time, increment, rated and variant are saved unless a guest is on server type 2;
				// the rating range is saved only for members, since guests always get the fixed
				// range.
				if (!connection.guestLogin || connection.serverType != 2) {
					editor.putInt("online_seek_game_time", gameTimePosition);
					editor.putInt("online_seek_time_inc", timeIncPosition);
					editor.putInt("online_seek_rated", ratedPosition);
					editor.putInt("online_seek_variant", variantPosition);
				}

				if (!connection.guestLogin) {
					editor.putString("online_seek_rating_from", ratingFrom);
					editor.putString("online_seek_rating_to", ratingTo);
				}

				editor.commit();

				// Each spinner position indexes a parallel value array, so entries and values must
				// match in order and length. Variants come from the array of server type 1 or the
				// one used for every other type.
				String time = getResources().getStringArray(R.array.online_game_time_values)[gameTimePosition];
				String inc = getResources().getStringArray(R.array.online_time_inc_values)[timeIncPosition];
				String rated = getResources().getStringArray(R.array.online_rated_values)[ratedPosition];
				String color = getResources().getStringArray(R.array.online_color_values)[colorPosition];
				String auto_accept = automaticAccept ? "auto" : "manual";
				String formula = useStoredFormula ? "formula" : "";
				String variant = getResources().getStringArray(connection.serverType == 1 ?
							R.array.online_variants_values_fics : R.array.online_variants_values_icc)[variantPosition];

				// An empty variant adds neither a space nor a word, so the command then ends with
				// the range, as in "...0000-9999".
				connection.sendCommand("seek " + time + " " + inc + " " + rated + " " + color
								+ " " + auto_accept + " " + formula + " " + ratingFrom + "-" + ratingTo
								+ ("".equals(variant) ? "" : " ") + variant);
			}
		} else if (dialog.equals(matchDialog)) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				String playerName = ((EditText) matchView.findViewById(R.id.PlayerName)).getText().toString();
				String gameTime = getResources().getStringArray(R.array.online_game_time_values)[((Spinner) matchView.findViewById(R.id.GameTime)).getSelectedItemPosition()];
				String timeInc = getResources().getStringArray(R.array.online_time_inc_values)[((Spinner) matchView.findViewById(R.id.TimeInc)).getSelectedItemPosition()];
				String rated = getResources().getStringArray(R.array.online_rated_values)[((Spinner) matchView.findViewById(R.id.Rated)).getSelectedItemPosition()];
				String color = getResources().getStringArray(R.array.online_color_values)[((Spinner) matchView.findViewById(R.id.Color)).getSelectedItemPosition()];
				int variantPosition = ((Spinner) matchView.findViewById(R.id.Variant)).getSelectedItemPosition();
				String variant = getResources().getStringArray(connection.serverType == 1 ?
						R.array.online_variants_values_fics : R.array.online_variants_values_icc)[variantPosition];

				// The word order differs from the seek command: name, rated, time, increment,
				// color, then the optional variant.
				connection.sendCommand("match " + playerName + " " + rated + " " + gameTime + " "
						+ timeInc + " " + color + ("".equals(variant) ? "" : " ") + variant);

				online.showSnackbar(getString(R.string.online_match_posted));
			}
		} else if (dialog.equals(loginErrorDialog)) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE)
				finish();
			else if (whichButton == DialogInterface.BUTTON_NEUTRAL
					&& (progressDialog == null || !progressDialog.isShowing())) {
				progressDialog = ProgressDialog.show(this, "",
						getResources().getText(R.string.online_mail_password_sending), true, true);
				Utils.fetchAsync("http://king.chessclub.com/cgi-bin"
						+ "/newwebsite/mailpassword.pl?handle=" + connection.loginName, new Utils.StringCallback() {
							@Override
							public void onResult(String result) {
								// The result text is not read; message 3 closes the progress
								// dialog and the screen on the handler's thread.
								handler.sendEmptyMessage(3);
							}
				});
			}
		} else if (dialog.equals(expiredDialog)) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				finish();
			} else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
				// Opens the membership page in a browser while this screen stays open.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://store.chessclub.com/memberships"));
				startActivity(i);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_online_seek) {
			showSeekDialog();
		} else if (item.getItemId() == R.id.menu_online_match) {
			showMatchDialog(null);
		} else if (item.getItemId() == R.id.menu_online_disconnect) {
			handler.sendMessage(Message.obtain(handler,
					2));
		} else if (item.getItemId() == R.id.menu_online_offers) {
			online.showOffersList();
		} else if (item.getItemId() == R.id.menu_online_console) {
			// The console and settings are not replaced by a fresh copy when already on screen.
			if (!"console".equals(getCurrentFragmentTag())) {
				replaceFragment(new ConsoleFragment(), "console");
			}
		} else if (item.getItemId() == R.id.menu_settings) {
			if (!"preferences".equals(getCurrentFragmentTag())) {
				replaceFragment(new PreferencesFragment(), "preferences");
			}
		} else {
			// Items not handled here go to the base class; handled ones return true.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void onMenuAction(View v) {
		openOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the dialogs and drops the references to the connection, dialogs and views, so
		// they are not held past the activity.
		online.release();
		online = null;
		connection = null;
		prefs = null;

		seekDialog = matchDialog = loginErrorDialog = expiredDialog = null;

		Utils.recycleView(seekView);
		Utils.recycleView(matchView);

		matchView = seekView = null;

		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideStatus();

		// The service no longer holds this activity's handler while it is paused.
		if (service != null)
			service.handler = null;
		if (updateThread != null) {
			// The loop stops only if it reacts to the interrupt; a new thread is started on each
			// resume.
			updateThread.interrupt();
			updateThread = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A service that runs already holds the session: it is attached at once, since the older
		// screens use the connection as soon as they resume.
		if (!serviceBound && OnlineService.getInstance() != null) {
			service = OnlineService.getInstance();
			serviceBound = true;
		}
		// Bound means either the callback arrived or the running instance was taken above;
		// otherwise onServiceConnected attaches later.
		if (serviceBound) {
			pendingAttach = false;

			bindGame();
		} else {
			pendingAttach = true;
		}
		if (usesUpdateThread) {
			updateThread = new Thread() {
				@Override
				public void run() {
					try {
						runUpdateLoop();
					} catch (InterruptedException e) {
						// paused
					}
				}
			};
			updateThread.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reset on each start, so onResume waits for the new binding unless an instance is already
		// running.
		serviceBound = false;

		Intent serviceIntent = new Intent(this,
				((BaseApplication) getApplication()).getServiceClass());
		// Starting the service as well as binding it keeps it running after onStop unbinds it.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unbinds only when a binding is recorded.
		if (serviceConnection != null && serviceBound) {
			unbindService(serviceConnection);
		}
	}
}
