/*
 * Drives the intro screen under Robolectric: the changelog dialog, the guest checkbox and login
 * fields with their saving in shared preferences, and the screen each button starts. press finds a
 * button by its text and reports what the click started. The register button is checked twice:
 * first with the default server, then with the online_server preference changed, where it opens a
 * dialog whose button leads on.
 */
package com.prireto.chessdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telbeza.chess.BaseApplication;
import com.telbeza.chess.OfflinePlayActivity;
import com.telbeza.chess.PgnActivity;
import com.telbeza.chess.ProblemActivity;
import com.telbeza.chess.preference.PreferenceActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The intro: the login fields, its buttons, the changelog. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
	/** Presses the intro's button with the text, and returns what it started. */
	static String press(ChessDroidActivity intro, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, and only the first match is
		// clicked, so each label must be unique enough to come first.
		intro.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent intent = shadowOf(intro).getNextStartedActivity();
		// Explicit intents are reported by class name, others by action and data; null means
		// nothing was started.
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	@Test
	public void theLoginFieldsFollowTheGuestBoxAndStayTheButtonsOpenTheirScreensAndTheChangelogShowsOncePerVersion() {
		ActivityController<ChessDroidActivity> controller = Robolectric.buildActivity(ChessDroidActivity.class).setup();
		ChessDroidActivity intro = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(intro);
		// The first launch shows the changelog and records its version, so a pause and resume does
		// not show it again; the menu item with id 1 shows it on request.
		assertEquals("Changelog v1.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("1.0", prefs.getString("changelog_version_shown", null));
		controller.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		shadowOf(intro).clickMenuItem(1);
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		CheckBox guest = intro.findViewById(R.id.playAsGuest);
		EditText name = intro.findViewById(R.id.UserName), password = intro.findViewById(R.id.Password);
		BaseApplication application = (BaseApplication) intro.getApplication();
		// Guest login is on by default, which keeps the name and password fields disabled;
		// unchecking it enables them and clears the application's guestLogin flag.
		assertTrue(guest.isChecked() && application.guestLogin);
		assertFalse(name.isEnabled() || password.isEnabled());
		guest.setChecked(false);
		assertTrue(name.isEnabled() && password.isEnabled());
		assertFalse(application.guestLogin);
		name.setText("Tester");
		password.setText("secret");
		// The fields are saved to preferences as the activity goes away, and a new activity reads
		// them back; its password field is enabled because guest is off.
		controller.pause().stop().destroy();
		assertFalse(prefs.getBoolean("online_guest", true));
		assertEquals("Tester", prefs.getString("online_login", null));
		assertEquals("secret", prefs.getString("online_password", null));
		intro = Robolectric.buildActivity(ChessDroidActivity.class).setup().get();
		assertFalse(((CheckBox) intro.findViewById(R.id.playAsGuest)).isChecked());
		assertEquals("Tester", ((EditText) intro.findViewById(R.id.UserName)).getText().toString());
		assertTrue(intro.findViewById(R.id.Password).isEnabled());

		assertEquals(OfflinePlayActivity.class.getName(), press(intro, "Play the computer"));
		assertEquals(ProblemActivity.class.getName(), press(intro, "Problems"));
		assertEquals(PgnActivity.class.getName(), press(intro, "PGN viewer"));
		assertEquals(OnlineViewSeeksActivity.class.getName(), press(intro, "Play online"));
		assertEquals(PreferenceActivity.class.getName(), press(intro, "Settings"));
		assertEquals(Intent.ACTION_VIEW + " http://www.chess-maker.example/chess/", press(intro, "About"));
		assertEquals(Intent.ACTION_VIEW + " http://play.google.com/store/apps/details?id=com.example.chessdroid",
				press(intro, "Get the full version"));
		assertEquals(Intent.ACTION_VIEW + " http://www.freechess.org/Register/index.html", press(intro, "Register"));
		// The server preference is read when Register is pressed, so after this change the button
		// opens a dialog and starts nothing.
		prefs.edit().putString("online_server", "icc").commit();
		assertEquals(null, press(intro, "Register"));
		AlertDialog register = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(intro.getString(R.string.get_chess_at_icc_title), shadowOf(register).getTitle());
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled before reading the started activity, so any work the click
		// posted has run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://play.google.com/store/apps/details?id=com.chessclub.android",
				store.getAction() + " " + store.getData());
	}
}
