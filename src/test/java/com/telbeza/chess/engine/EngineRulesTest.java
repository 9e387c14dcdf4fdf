/*
 * Checks the engine layer without running a real engine. It covers parsing the id and option lines
 * of a UCI handshake, and building the Elo choices and engine options from saved preferences. It
 * also checks that a single book move ends a search, and that option rows keep a saved combo
 * choice while checking typed numbers.
 */
package com.telbeza.chess.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	@Test
	public void optionLinesGiveNameTypeDefaultRangeAndChoices() {
		// The scanner is replaced by a fixed transcript, so run() reads it on the calling thread
		// up to uciok without any engine process.
		UciEngine engine = new UciEngine(null, null);
		engine.scanner = new Scanner("id name Tester 1.0\n"
				+ "option name Skill Level type spin default 20 min 0 max 20\n"
				+ "option name Style type combo default Normal var Solid var Normal var Risky\n"
				+ "option name Debug Log File type string default \n"
				+ "option name Clear Hash type button\n"
				+ "uciok\n");
		engine.run();
		assertEquals("Tester 1.0", engine.name);
		assertTrue(engine.uciOk);
		UciOption skill = engine.options.get("Skill Level");
		// A spin option gives its default, min and max as strings.
		assertEquals(Arrays.asList("spin", "20", "0", "20"), Arrays.asList(skill.type, skill.defaultValue, skill.min, skill.max));
		UciOption style = engine.options.get("Style");
		assertEquals("combo", style.type);
		assertEquals("Normal", style.defaultValue);
		assertEquals(Arrays.asList("Solid", "Normal", "Risky"), style.vars);
		// Nothing after "default" gives an empty string, while a button with no default keeps
		// null.
		assertEquals("", engine.options.get("Debug Log File").defaultValue);
		assertEquals("button", engine.options.get("Clear Hash").type);
		assertNull(engine.options.get("Clear Hash").defaultValue);
	}

	@Test
	public void eloStepsFollowThePlayEngineAndOnlyItsResetTouchesTheElo() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The built-in engine: 500 to 2100 in steps of 50.
		EngineSettings.EloOptions elo = EngineSettings.buildEloOptions(context);
		assertEquals(33, elo.eloValues.length);
		// Each label starts with its Elo number followed by a space.
		assertTrue(elo.eloLabels[0].startsWith("500 ") && elo.eloLabels[32].startsWith("2100 "));
		// An engine whose range is no multiple of 50 ends on its maximum.
		preferences.edit().putString("search_engine_url", "http://engine").putString("search_engine_elo_min", "1000")
				.putString("search_engine_elo_max", "1120").putString("elo", "1050").commit();
		elo = EngineSettings.buildEloOptions(context);
		// The steps go 1000, 1050 and then the maximum 1120. 1100 does not appear.
		assertEquals(Arrays.asList("1000", "1050", "1120"), Arrays.asList(elo.eloValues));
		assertEquals("1050", EngineSettings.getEngineOptions(context, 0).get("UCI_Elo"));
		// Below the maximum, strength is limited to the saved Elo.
		assertEquals("true", EngineSettings.getEngineOptions(context, 0).get("UCI_LimitStrength"));
		preferences.edit().putString("elo", "1120").commit();
		// At the maximum, 1120, the strength limit is switched off.
		assertEquals("false", EngineSettings.getEngineOptions(context, 0).get("UCI_LimitStrength"));

		// Resetting engine 1 leaves the saved Elo alone.
		EngineSettings.resetEngine(context, 1);
		assertEquals("1120", preferences.getString("elo", null));
		EngineSettings.resetEngine(context, 0);
		// Resetting engine 0 puts the Elo back to the built-in top of 2100 and removes the
		// external range.
		assertEquals("2100", preferences.getString("elo", null));
		assertFalse(preferences.contains("search_engine_elo_max"));
		preferences.edit().putString("search_engine_url", "http://engine").commit();
		// A URL without min and max gives no Elo range.
		assertFalse(EngineSettings.buildEloOptions(context).hasEloRange);
	}

	@Test
	public void aSingleBookMoveIsPlayedAndEndsTheSearchWithOrWithoutAListener() {
		// Clearing the singleton makes getInstance build a fresh manager for this test.
		EngineManager.instance = null;
		EngineManager engine = EngineManager.getInstance(RuntimeEnvironment.getApplication());
		List<String> played = new ArrayList<>();
		engine.bestMoveListener = played::add;
		// After 1. e4 d5 the book knows one move.
		engine.moveFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
		engine.moveMoves = "e2e4 d7d5";
		engine.moveSearching = true;
		// The thread's run() is called directly, so the book lookup and the callback happen on the
		// test thread.
		engine.new MoveThread().run();
		// The only book reply after 1. e4 d5 is exd5, written e4d5.
		assertEquals(Arrays.asList("e4d5"), played);
		assertFalse(engine.moveSearching);
		// A paused screen has taken its listener away.
		engine.bestMoveListener = null;
		engine.moveSearching = true;
		// With the listener null, the search still ends and the flag is cleared.
		engine.new MoveThread().run();
		assertFalse(engine.moveSearching);
	}

	static UciOption option(String name, String type, String defaultValue, String... vars) {
		UciOption option = new UciOption();
		option.name = name;
		option.type = type;
		option.defaultValue = defaultValue;
		// Every option built here has the range 1 to 1024, which the clamping test below relies
		// on.
		option.min = "1";
		option.max = "1024";
		option.vars.addAll(Arrays.asList(vars));
		return option;
	}

	@Test
	public void optionRowsKeepASavedChoiceAndNeverTakeTextThatIsNoNumber() {
		Map<String, String> values = new HashMap<>();
		values.put("Style", "Risky");
		// The listener is backed by a map, so saved and written values can be read directly.
		UciOptionAdapter adapter = new UciOptionAdapter(new UciOptionHolder.OptionListener() {
			@Override
			public String getSavedValue(String name) {
				return values.get(name);
			}

			@Override
			public void setValue(String name, String value, String defaultValue) {
				values.put(name, value);
			}
		});
		adapter.options.add(option("Style", "combo", "Normal", "Solid", "Normal", "Risky"));
		adapter.options.add(option("Hash", "spin", "16"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		// Idling lets the RecyclerView lay out and bind both rows before their holders are
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		UciOptionHolder combo = (UciOptionHolder) list.findViewHolderForAdapterPosition(0);
		assertEquals("Risky", combo.spinner.getSelectedItem());
		// Binding selects the saved "Risky" over the default "Normal", and the saved value stays
		// "Risky".
		assertEquals("Risky", values.get("Style"));

		UciOptionHolder spin = (UciOptionHolder) list.findViewHolderForAdapterPosition(1);
		spin.numberField.setText("abc");
		// Text that is not a number is put back to the default 16, which is also what gets saved.
		assertEquals("16", spin.numberField.getText().toString());
		assertEquals("16", values.get("Hash"));
		spin.numberField.setText("5000");
		// 5000 is above the maximum, so 1024 is saved.
		assertEquals("1024", values.get("Hash"));
	}
}
