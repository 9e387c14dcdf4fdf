/*
 * Drives the engine settings screens under Robolectric. engines() clicks a settings preference,
 * starts EnginesActivity from the recorded intent and waits for the engine list. row() binds the
 * holder at a position, and download() starts an install and waits on the fragment's handler. One
 * test shows that failed and cancelled installs leave the built-in engine, then installs for play.
 * The other installs for analysis and checks that an edited UCI option reaches the engine.
 */
package com.telbeza.chess.engine;

import static com.telbeza.chess.Boards.idle;
import static com.telbeza.chess.Boards.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telbeza.chess.ApiConfig;
import com.telbeza.chess.R;
import com.telbeza.chess.preference.PreferenceActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.web.WebServer;

@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
	static final String ENGINE = "Stockfish 15.1";

	/** Follows the settings link to the engines for play (4) or analysis (5) and waits for the list. */
	static EnginesFragment engines(int link) throws Exception {
		WebServer.start(WebServer.DATA);
		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("preferences"))
				.getPreferenceScreen().getPreference(link).performClick();
		// Robolectric records the started intent instead of launching it, so the engines screen is
		// built here from that intent.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		EnginesActivity activity = Robolectric.buildActivity(EnginesActivity.class, intent).setup().get();
		EnginesFragment fragment = (EnginesFragment) activity.getSupportFragmentManager().findFragmentByTag("engines");
		// The fragment must report loadFinished within the 5000 ms given to waitFor, or the test
		// fails here.
		assertTrue(waitFor(() -> fragment.loadFinished, 5000));
		idle();
		// Link 4 gives engineIndex 0 and link 5 gives 1, the same index the tests pass to
		// findEngineBinary.
		assertEquals(link - 4, fragment.engineIndex);
		return fragment;
	}

	static <T extends RecyclerView.ViewHolder> T row(View root, int position) {
		RecyclerView list = root.findViewById(R.id.recycler_view);
		// A RecyclerView only has holders for positions it has laid out, so it scrolls first. A
		// position still not bound gives null, and the unchecked cast lets callers take any holder
		// type.
		list.scrollToPosition(position);
		idle();
		return (T) list.findViewHolderForAdapterPosition(position);
	}

	/** Picks an engine and lets its download run; the many steps of its progress are not replayed. */
	static void download(EnginesFragment fragment, EngineViewHolder holder) throws InterruptedException {
		holder.background.performClick();
		// Polls every 20 ms for up to a minute; on timeout it just returns, and the caller's toast
		// check then fails.
		long end = System.currentTimeMillis() + 60000;
		while (!fragment.handler.hasMessages(3) && !fragment.handler.hasMessages(4) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Drops queued progress messages so the looper need not replay them before the result is
		// handled.
		fragment.handler.removeMessages(2);
	}

	static boolean toasted(EnginesFragment fragment, int message, String name) throws InterruptedException {
		// Compares the latest toast with the string resource after replacing {} by the name,
		// polling for up to 60 s; engine_install_ok with the engine name gives the success text.
		return waitFor(() -> fragment.getString(message).replace("{}", name).equals(ShadowToast.getTextOfLatestToast()), 60000);
	}

	@Test
	public void playEngineDownloadsWithProgressAndCancelAndFailuresAreUndone() throws Exception {
		EnginesFragment fragment = engines(4);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
		assertEquals(2, fragment.adapter.getItemCount());
		EngineViewHolder builtIn = row(fragment.rootView, 0), served = row(fragment.rootView, 1);
		assertEquals(fragment.getString(R.string.engine_default_name), builtIn.nameText.getText());
		assertEquals(ENGINE, served.nameText.getText());
		assertEquals(fragment.getString(R.string.engine_elo_ccrl) + " 3500", served.secondaryText2.getText());

		// A download that fails, and a file that is no UCI engine, are reported and leave the built-in engine.
		EngineInfo missing = new EngineInfo(), notAnEngine = new EngineInfo();
		missing.name = "Missing";
		// A URL for a missing file, and one that returns the engine list instead of a binary.
		missing.url = "http://" + WebServer.HOST + "/engines/missing";
		notAnEngine.name = "Engine list";
		notAnEngine.url = ApiConfig.apiUrl + "/engines";
		for (EngineInfo engine : new EngineInfo[] {missing, notAnEngine}) {
			// The listener is called directly with a hand-built EngineInfo, so neither engine has
			// to be in the list.
			served.listener.onEngineClick(engine);
			assertTrue(toasted(fragment, R.string.engine_install_error, engine.name));
			// Each failure leaves no binary for play and search_engine_url still reading as
			// default.
			assertNull(EngineSettings.findEngineBinary(fragment.getContext(), 0));
			assertEquals("default", preferences.getString("search_engine_url", "default"));
		}

		// Cancelled at its first progress step, the download leaves nothing and its dialog stays closed.
		served.background.performClick();
		// Runs main-looper tasks one at a time until the download has opened its dialog, since
		// nothing else drives the looper inside this loop.
		while (fragment.progressDialog == null) {
			Thread.sleep(1);
			if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
		}
		ProgressDialog dialog = fragment.progressDialog;
		assertTrue(dialog.isShowing());
		assertEquals(fragment.getString(R.string.engines_download_install).replace("{}", ENGINE), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The looper is slow to replay the download's many progress steps: the test drops those
		// queued before the click, so the cancel comes through while the download runs.
		fragment.handler.removeMessages(2);
		idle();
		// Idling, waiting half a second and idling again runs what the download posts both before
		// and after it sees the cancel.
		Thread.sleep(500);
		idle();
		assertFalse(dialog.isShowing());
		assertNull(fragment.progressDialog);
		assertNull(EngineSettings.findEngineBinary(fragment.getContext(), 0));

		download(fragment, served);
		assertTrue(toasted(fragment, R.string.engine_install_ok, ENGINE));
		assertFalse(fragment.progressDialog != null && fragment.progressDialog.isShowing());
		// The play engine is stored under search, while the second test's analysis engine goes
		// under analysis.
		assertTrue(EngineSettings.findEngineBinary(fragment.getContext(), 0).endsWith("/search/stockfish"));
		assertEquals(ENGINE, EngineSettings.getEngineName(fragment.getContext(), 0));
		// The play strength now follows the engine's UCI_Elo range.
		EngineSettings.EloOptions elo = EngineSettings.buildEloOptions(fragment.getContext());
		assertEquals("1350", elo.eloValues[0]);
		assertEquals("2850", elo.currentElo);
		assertTrue(row(fragment.rootView, 1).itemView.findViewById(R.id.UciOptionsButton).isShown());
	}

	@Test
	public void analysisEngineOptionsAreShownByTypeSavedAndSentToTheEngine() throws Exception {
		EnginesFragment fragment = engines(5);
		EngineViewHolder served = row(fragment.rootView, 1);
		download(fragment, served);
		assertTrue(toasted(fragment, R.string.engine_install_ok, ENGINE));
		assertTrue(EngineSettings.findEngineBinary(fragment.getContext(), 1).endsWith("/analysis/stockfish"));
		row(fragment.rootView, 1).itemView.findViewById(R.id.UciOptionsButton).performClick();
		idle();
		UciOptionsFragment options = (UciOptionsFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("uci_options");
		assertEquals(fragment.getString(R.string.engine_uci_options), ((EnginesActivity) fragment.getActivity()).getSupportActionBar().getTitle());
		// Stockfish's options without the UCI_ ones and the Clear Hash button.
		assertEquals(15, options.adapter.getItemCount());
		// Exactly the input for the option type is visible: number field for spin, check box for
		// check, text field for string, and none for any other type.
		for (int i = 0; i < options.adapter.getItemCount(); i++) {
			UciOptionHolder holder = row(options.rootView, i);
			String type = holder.option.type;
			assertEquals(type.equals("spin"), holder.numberField.isShown());
			assertEquals(type.equals("check"), holder.checkBox.isShown());
			assertEquals(type.equals("string"), holder.textField.isShown());
			// Hash is changed to 32 so the value can be traced into the engine's commands below.
			if (holder.option.name.equals("Hash")) holder.numberField.setText("32");
		}
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_ok);
		idle();
		assertNull(fragment.getActivity().getSupportFragmentManager().findFragmentByTag("uci_options"));

		// Clearing the singleton makes getInstance build a new manager, created after the options
		// were saved.
		EngineManager.instance = null;
		EngineManager manager = EngineManager.getInstance(fragment.getContext());
		manager.analysisFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
		manager.analysisMoves = "";
		// Calling run() rather than start() runs the analysis on the test thread, so its commands
		// are logged before stopAnalysis and the log check.
		manager.new AnalysisThread().run();
		manager.stopAnalysis();
		assertTrue(ShadowLog.getLogsForTag(UciEngine.tag).stream().anyMatch(log -> log.msg.equals("UCI -> setoption name Hash value 32")));
	}
}
