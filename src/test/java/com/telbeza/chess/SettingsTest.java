/*
 * Opens the settings from a board's menu and from the navigation drawer. The test walks each
 * sub-screen of the main settings screen, checking its action bar title, that it has more than two
 * entries, and that back returns to the main title. It also checks the built-in engine's Elo
 * choices. Last, it turns off a board setting and checks that the board applies the change only
 * once it is resumed.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.telbeza.chess.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static PreferenceFragmentCompat shown(DrawerActivity activity) {
		// Fragment transactions commit on the main looper, so the fragment is looked up only after
		// idling.
		Boards.idle();
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.Fragment);
	}

	/** Opens the settings of a board's menu. */
	static PreferenceActivity settings(GameActivity board) {
		Boards.menu(board, R.id.menu_settings);
		// The settings activity is built from the intent the board started, which checks that the
		// menu points at it.
		Intent intent = shadowOf(board).getNextStartedActivity();
		assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
	}

	@Test
	public void boardMenuOpensEachSubScreenAndTheBoardReadsAChange() throws Exception {
		ActivityController<OfflinePlayActivity> controller = Boards.start(OfflinePlayActivity.class, null);
		assertTrue(controller.get().boardController.showLabels);
		PreferenceActivity settings = settings(controller.get());
		PreferenceScreen main = shown(settings).getPreferenceScreen();
		assertEquals(settings.getString(R.string.menu_settings), settings.getSupportActionBar().getTitle());
		int[] titles = {R.string.pref_board, R.string.pref_computer, R.string.pref_problems, R.string.pref_online};
		// The loop runs from the last entry down and presses back only while i > 0, so it ends
		// inside the first sub-screen (board settings), where the coordinates checkbox is found
		// below.
		for (int i = titles.length - 1; i >= 0; i--) {
			main.getPreference(i).performClick();
			PreferenceFragmentCompat sub = shown(settings);
			assertEquals(settings.getString(titles[i]), settings.getSupportActionBar().getTitle());
			assertTrue(sub.getPreferenceScreen().getPreferenceCount() > 2);
			if (titles[i] == R.string.pref_computer) {
				// The built-in engine plays from 500 to 2100 Elo, in steps of 50.
				ListPreference elo = (ListPreference) sub.findPreference("elo");
				// From 500 to 2100 in steps of 50 there are (2100 - 500) / 50 + 1 = 33 values.
				assertEquals(33, elo.getEntryValues().length);
				assertEquals("500", elo.getEntryValues()[0]);
				// With nothing saved, the top value is the default.
				assertEquals("2100", elo.getValue());
			}
			if (i > 0) {
				settings.onBackPressed();
				assertEquals(settings.getString(R.string.menu_settings), settings.getSupportActionBar().getTitle());
			}
		}
		((CheckBoxPreference) shown(settings).findPreference("show_coordinates")).performClick();
		// The board reads the changed checkbox only on resume, so it is paused and resumed before
		// showLabels is checked.
		controller.pause().resume();
		assertFalse(controller.get().boardController.showLabels);
	}

	@Test
	public void drawerOpensTheSettings() {
		DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		activity.onPreferencesAction(null);
		// The drawer shows the main settings screen itself, with its eight entries, under the
		// settings title.
		assertEquals(8, shown(activity).getPreferenceScreen().getPreferenceCount());
		assertEquals(activity.getString(R.string.menu_settings), activity.getSupportActionBar().getTitle());
	}
}
