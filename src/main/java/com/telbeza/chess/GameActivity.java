/*
 * Hosts a chess game screen: it holds the ChessPosition and GameController, configures the board
 * from preferences on each resume, and passes engine and opening results on to the user. Engine
 * callbacks (onInfo, onError) and opening results (onOpening) post messages 101 and 102 to
 * messageHandler. On the main thread the handler turns the engine line into SAN and shows it with
 * the opening name, either in an inline info window or in a reused dialog. Message 100, sent when
 * analysis is switched on, goes to the empty onEngineMessage hook that subclasses can override.
 * onResume attaches the activity as the engine's listener, and onPause detaches it and clears
 * resumed, so queued messages are dropped while paused.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chess.core.ChessPosition;
import com.chess.core.MoveHelper;
import com.chess.core.PgnWriter;
import com.chessengine.core.bitboard.SquareBits;
import com.telbeza.chess.db.DbPositionStatsActivity;
import com.telbeza.chess.db.OpeningLoadCallback;
import com.telbeza.chess.db.OpeningLookup;
import com.telbeza.chess.engine.EngineManager;
import com.telbeza.chess.engine.EngineSettings;
import com.telbeza.chess.preference.PreferenceActivity;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Base activity for game screens:
 * Analysis and engine
 * Sound and TTS
 * Status message
 * Chessboard setup
 **/
public class GameActivity extends AppCompatActivity implements
	TextToSpeech.OnInitListener,
	OpeningLookup.OpeningListener,
	EngineManager.EngineCallback,
	EngineManager.BestMoveListener {

	//Used to stop handling messages from engine when the activity is not running
	boolean resumed = false;

	public PopupMenu menuView;

	/**
	 * Default shared preferences; onResume reads the sound, speech, opening and board settings
	 * from them, and saveAndStartOfflineGame writes the game to them.
	 */
	public SharedPreferences prefs;

	/**
	 * Current game, set to the standard initial position in onCreate; the handler plays engine
	 * lines on it temporarily and then undoes them.
	 */
	public ChessPosition position;

	//The object that manages the board view and its state
	public GameController boardController;

	//Analysis stuff
	EngineManager engine;
	/**
	 * Created lazily by lookupOpening the first time a lookup runs with ecoEnabled set.
	 */
	OpeningLookup ecoLookup;
	/**
	 * Latest engine line and opening text; the handler joins both into the analysis message, and
	 * each is null when there is nothing to show.
	 */
	String engineMessage, openingLine;
	/**
	 * Built once on layouts without info windows and reused afterwards, so repeated engine updates
	 * change one dialog's text instead of stacking new dialogs.
	 */
	AlertDialog alertDialog;

	boolean ecoEnabled = true;
	boolean soundEnabled = true;
	boolean vibrationEnabled = true;

	boolean ttsEnabled = false;
	/**
	 * Static, so one speech engine and one sound pool are shared by every instance of this
	 * activity and outlive recreation; onResume creates or shuts them down.
	 */
	static TextToSpeech ttsEngine;

	static SoundPool soundPool;
	static HashMap<Integer, Integer> soundIds;

	/**
	 * Passed to GameController in onCreate, so a subclass must set it before onCreate runs for it
	 * to take effect.
	 */
	boolean setupMode = false;

	/**
	 * When set, the handler shows the analysis on every 101 or 102 message; when clear, it hides
	 * it.
	 */
	public boolean analysisOn = false;

	// Message 101: engine info, 102: opening info, 100: analysis switched on
	public Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Messages arriving between onPause and onResume are discarded, including 100.
			if (!resumed) {
				return;
			}
			if (msg.what == 101) {
				//Reset engine message every time and only set it again if we have something different from current position
				int newHintMove = 0;
				// A null payload comes from onError; newHintMove then stays 0, which clears the
				// hint arrow.
				if (msg.obj == null) {
					engineMessage = getString(R.string.engine_running_error);
				} else {
					String[] arr = (String[]) msg.obj;
					// The payload is {move, score label, principal variation} as posted by onInfo;
					// its first entry becomes the hint move.
					newHintMove = MoveHelper.toValue(position, arr[0], true);
					// Convert the engine line to SAN by playing it on the position and going back
					String pv = arr[2];
					String variation;
					if (pv != null && !"".equals(pv.trim())) {
						StringBuilder sb = new StringBuilder();
						String[] pvMoves = pv.split(" ");
						// Saved so undoMove can return the position to this ply after the line has
						// been played through.
						int savedMoveNumber = position.endPly;
						variation = null;
						for (String pvMove : pvMoves) {
							// If any move can't be played, the whole variation becomes empty, so
							// no engine text is shown for a line that doesn't fit the current
							// position.
							if (!position.goToMove(MoveHelper.toValue(position, pvMove, true))) {
								variation = "";
								break;
							}
							if (sb.length() > 0) {
								sb.append(" ");
							}
							// Reads the SAN of the ply just played; for example, pv "e2e4 e7e5"
							// becomes "e4 e5".
							sb.append(position.endPly == 0 ? null : position.getMoveSan(position.endPly - 1));
						}
						position.undoMove(savedMoveNumber);
						if (variation == null) {
							variation = sb.toString();
						}
					} else {
						variation = "";
					}
					engineMessage = null;
					// An empty variation leaves engineMessage null, so the message then omits the
					// engine line entirely.
					if (!"".equals(variation)) {
						engineMessage = arr[1] + ": " + MoveHelper.formatSan(variation);
					}
				}
				// Redraws only when the hint changes, which avoids a board refresh on every
				// repeated info message.
				if (newHintMove != boardController.hintMove) {
					boardController.hintMove = newHintMove;
					boardController.refreshViews();
				}
			}

			// Both engine and opening updates rebuild the full text, so each one also shows the
			// other's latest value.
			if (msg.what == 101 ||
					msg.what == 102) {
				if (analysisOn) {
					String engineName = EngineSettings.getEngineName(GameActivity.this, 1);
					// Each present part is followed by a newline; with no opening and no engine
					// line, only the engine name is shown.
					String message = (openingLine != null ? (openingLine + "\n") : "") +
						(engineMessage != null ? (engineMessage + "\n") : "") +
						(engineName != null ? engineName : "");
					String title = getString(R.string.analysis_dialog_title);
					// The dialog's button toggles analysis off, and the resulting 102 hides the
					// dialog again.
					DialogInterface.OnClickListener listener = new AnalysisDialogListener(GameActivity.this);

					View window1 = findViewById(R.id.InfoWindow1);
					View window2 = findViewById(R.id.InfoWindow2);
					if (window1 != null && window2 != null) {
						//Layouts with info windows show the analysis inline
						if (window1.getVisibility() == View.INVISIBLE) {
							window1.setVisibility(View.VISIBLE);
							window2.setVisibility(View.GONE);
						}
						TextView content = (TextView) findViewById(R.id.InfoWindowContent1);
						content.setText(message);
					} else {
						if (alertDialog == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
							// Not cancelable, so its only way out is the Yes button, which turns
							// analysis off.
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.dialog_yes, listener);
							builder.setTitle(title);
							builder.setMessage(message);
							alertDialog = builder.create();
						} else {
							//Reuse the existing dialog
							alertDialog.setTitle(title);
							alertDialog.setMessage(message);
						}
						alertDialog.show();
					}
				} else {
					// With analysis off, both info windows are emptied and made INVISIBLE, which
					// is the state the branch above checks before showing window 1.
					View window1 = findViewById(R.id.InfoWindow1);
					View window2 = findViewById(R.id.InfoWindow2);
					if (window1 != null && window2 != null) {
						TextView content = (TextView) findViewById(R.id.InfoWindowContent1);
						content.setText("");
						window1.setVisibility(View.INVISIBLE);
						window2.setVisibility(View.INVISIBLE);
					} else {
						if (alertDialog != null && alertDialog.isShowing()) {
							// hide keeps the dialog object so it can be shown again later with new
							// text.
							alertDialog.hide();
						}
					}
				}
			} else {
				// Every other code, including 100 from toggleAnalysis, goes to the subclass hook.
				onEngineMessage(msg);
			}
		}
	};

	/**
	 * Empty here; it receives every handler message other than 101 and 102 while the activity is
	 * resumed.
	 */
	public void onEngineMessage(Message msg) {}

	//Speaks and shows a status message
	final void showMessage(int stringId) {
		// Speech is queued after anything already being spoken; the toast still shows when no
		// speech engine exists.
		if (ttsEngine != null) {
			ttsEngine.speak(getResources().getText(stringId).toString(), TextToSpeech.QUEUE_ADD, null);
		}
		Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	public final void playSound(int sound) {
		AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		// Scales playback to the music stream setting; for example, volume 9 of a maximum of 15
		// plays at 0.6 on both channels.
		float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ids 1, 2 and 3 map to the move, capture and check sounds loaded in onResume; playback
		// uses priority 1, no loop and normal rate.
		soundPool.play(soundIds.get(sound).intValue(), volume, volume, 1, 0, 1.0f);
	}

	public final void lookupOpening() {
		//Restart the engine analysis only if the position changed
		String fen = position.fen;
		String moves = position.getMoveList();
		boolean turn = position.isWhiteToMove();
		// A new analysis thread starts when none is running or when the FEN or move list differs
		// from the one under analysis; calling again on an unchanged position leaves the engine
		// alone.
		if (!engine.analysisRunning || !fen.equals(engine.analysisFen) || !moves.equals(engine.analysisMoves)) {
			engine.analysisRunning = true;
			engine.analysisFen = fen;
			engine.analysisMoves = moves;
			engine.whiteToMove = turn;
			engine.analysisThread = engine.new AnalysisThread();
			engine.analysisThread.start();
		}
		// Cleared first so a stale opening name isn't shown while a lookup is pending or when
		// lookup is off.
		openingLine = null;
		if (ecoEnabled) {
			if (ecoLookup == null) {
				ecoLookup = new OpeningLookup();
			}
			OpeningLookup lookup = ecoLookup;
			// Any exception thrown while building or starting the lookup is ignored, which leaves
			// openingLine null.
			try {
				//Openings are only looked up for games from the standard start position
				if (!"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(position.fen)) {
					// Passing a null code clears the opening text and posts 102, so the display
					// updates.
					onOpening(null, null, null);
				} else {
					String langCode = getString(R.string.lang_code);
					StringBuilder sb = new StringBuilder();
					// Only the first 36 plies (18 moves per side) form the lookup key, so longer
					// games share the key of their first 36 plies.
					for (int i = position.startPly; i < position.endPly && i < 36; i++) {
						if (sb.length() > 0) {
							sb.append(" ");
						}
						sb.append(position.getMoveSan(i));
					}
					String moveList = sb.toString();
					// An empty list, meaning no moves have been played, shows no opening.
					if ("".equals(moveList)) {
						onOpening(null, null, null);
					} else if (OpeningLookup.cache.containsKey(moveList)) {
						// A cached reply is parsed directly and reaches onOpening without a
						// network request.
						OpeningLookup.parseOpening(OpeningLookup.cache.get(moveList), this);
					} else {
						// Otherwise the opening is fetched asynchronously, with the SAN list
						// URL-encoded as ISO-8859-1; the callback receives the lookup, this
						// listener and the move list.
						Utils.fetchAsync(ApiConfig.apiUrl + "/db/eco?lang=" + langCode + "&moves=" + URLEncoder.encode(moveList, "iso-8859-1"),
								new OpeningLoadCallback(lookup, this, moveList));
					}
				}
			} catch (Exception ignored) {}
		}
	}

	final void vibrate() {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(40L);
	}

	@Override
	public final void onInfo(String movePlayed, String scoreLabel, String pv) {
		// Removing queued 101 messages first means only the newest engine info is handled when
		// several arrive before the main thread runs.
		messageHandler.removeMessages(101);
		messageHandler.sendMessage(Message.obtain(messageHandler, 101, 0, 0, new String[] {movePlayed, scoreLabel, pv}));
	}

	/**
	 * Empty here; subclasses can override it to act on the engine's chosen move.
	 */
	@Override
	public void onBestMove(String move) {}

	@Override
	public final void onError() {
		messageHandler.removeMessages(101);
		// A 101 with no payload, which the handler shows as the engine error text.
		messageHandler.sendMessage(Message.obtain(messageHandler, 101));
	}

	/**
	 * Returns false for items not handled here, leaving them to the caller.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.menu_analysis) {
			toggleAnalysis();
		} else if (item.getItemId() == R.id.menu_db_search_position) {
			Intent intent = new Intent(getApplicationContext(), DbPositionStatsActivity.class);
			// Passes the current position's FEN to the database statistics screen.
			intent.putExtra("fen", position.getFen());
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(getApplicationContext(), PreferenceActivity.class));
		} else {
			handled = false;
		}
		return handled;
	}

	public final void toggleAnalysis() {
		if (analysisOn) {
			analysisOn = false;
			// Stops analysis only if it is running; the 102 that follows then hides the output,
			// because analysisOn is already false.
			if (engine.analysisRunning) {
				engine.stopAnalysis();
			}
			messageHandler.sendEmptyMessage(102);
		} else {
			analysisOn = true;
			// The handler doesn't draw for code 100; it passes it on to onEngineMessage.
			messageHandler.sendEmptyMessage(100);
		}
	}

	@Override
	public final void onOpening(String ecoCode, String ecoName, String variation) {
		// A null code clears the opening. For example, code "C20", name "X" and an empty variation
		// give "C20: X".
		if (ecoCode == null) {
			openingLine = null;
		} else {
			// The space before the variation is added only when it is non-empty.
			openingLine = ecoCode + ": " + ecoName +
					("".equals(variation) ? "" : " ") + variation;
		}
		// Posts 102 so the handler redraws the analysis text with the new openingLine.
		messageHandler.sendEmptyMessage(102);
	}

	public final void saveAndStartOfflineGame() {
		SharedPreferences.Editor editor = prefs.edit();

		// Reloads the position from its own current FEN before the PGN is written.
		position.setFen(position.getFen(), null);
		editor.putString("pgn", PgnWriter.write(position, boardController.player1Name, boardController.player2Name, null, null));

		// Clock values are reset to zero for the offline game.
		editor.putLong("whiteTime", 0L);
		editor.putLong("blackTime", 0L);
		editor.putLong("lastTime", 0L);
		// Stores 1 when black is to move and -1 when white is to move.
		editor.putInt("computerColorInt", !position.isWhiteToMove() ? 1 : -1);
		editor.putString("opponent", "alternate");

		// commit writes synchronously, so the stored game is in place before the offline activity
		// starts.
		editor.commit();

		startActivity(new Intent(getApplicationContext(), OfflinePlayActivity.class));
		// Closes this screen, so going back from the offline game doesn't return here.
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		position = new ChessPosition();
		// Every game screen starts from the standard initial position.
		position.setFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", null);

		boardController = new GameController(this, setupMode);

		engine = EngineManager.getInstance(getApplicationContext());

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onInit(int status) {
		// Only a failed initialisation is reported; success shows nothing.
		if (status == TextToSpeech.ERROR) {
			showMessage(R.string.error_tts);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The hardware menu key opens the same menu as the on-screen MenuButton.
			onMenuAction(findViewById(R.id.MenuButton));
			processed = true;
		} else {
			processed = super.onKeyUp(keyCode, event);
		}
		return processed;
	}

	public void onMenuAction(View view) {}

	@Override
	public void onPause() {
		super.onPause();

		// From here until onResume, messageHandler discards every message.
		resumed = false;
		menuView = null;

		GameController controller = boardController;
		// Interrupts the board update thread started in onResume; the next resume starts a new
		// one.
		if (controller.updateThread != null && controller.updateThread.isAlive()) {
			controller.updateThread.interrupt();
		}
		if (controller.board3d != null) {
			controller.board3d.surfaceView.onPause();
		}

		// Both engine listeners are cleared, and the move search and analysis are stopped;
		// onResume reattaches the listeners.
		engine.bestMoveListener = null;
		engine.listener = null;
		engine.stopMove();
		engine.stopAnalysis();
	}

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;

		soundEnabled = prefs.getBoolean("sound", true);
		vibrationEnabled = prefs.getBoolean("vibration", true);

		ecoEnabled = prefs.getBoolean("analysis_eco", true) ;

		ttsEnabled = prefs.getBoolean("tts", false);

		// The pool is created once, and only when sound is on; if sound is enabled later, it is
		// created on that resume.
		if (soundEnabled && soundPool == null) {
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			soundIds = new HashMap<Integer, Integer>();
			soundIds.put(1, soundPool.load(getApplicationContext(), R.raw.sound_move, 1));
			soundIds.put(2, soundPool.load(getApplicationContext(), R.raw.sound_capture, 1));
			soundIds.put(3, soundPool.load(getApplicationContext(), R.raw.sound_check, 1));
		}
		// Speech starts on demand and is shut down and dropped as soon as the setting is off.
		if (ttsEnabled) {
			if (ttsEngine == null) {
				ttsEngine = new TextToSpeech(getApplicationContext(), this);
			}
		} else {
			if (ttsEngine != null) ttsEngine.shutdown();
			ttsEngine = null;
		}

		GameController controller = boardController;
		// Key navigation is off while the board is reconfigured and is turned back on at the end
		// of this method.
		controller.keyNavEnabled = false;
		SharedPreferences boardPrefs = PreferenceManager.getDefaultSharedPreferences(controller.activity);
		controller.lastMoveStyle = boardPrefs.getString("show_last_move_style", "arrow");
		String boardFlip = boardPrefs.getString("board_flip", "autoflip");
		controller.showLabels = boardPrefs.getBoolean("show_coordinates", true);
		controller.showHighlights = boardPrefs.getBoolean("show_guide_lines", true);
		controller.showMoveHints = boardPrefs.getBoolean("show_legal_moves", true);
		controller.showCapturedPieces = boardPrefs.getBoolean("show_captured_pieces", false);
		controller.autoPromoteQueen = boardPrefs.getBoolean("promote_queen", false);
		controller.tapToMove = boardPrefs.getBoolean("allow_premove", false);
		controller.animationTime = Integer.valueOf(boardPrefs.getString("animation_time", "1000"));
		controller.board3dEnabled = boardPrefs.getBoolean("board_3d", false);
		// Setup mode always uses the 2D board.
		if (controller.setupMode) {
			controller.board3dEnabled = false;
		}
		controller.showFlags = boardPrefs.getBoolean("online_show_flags", true);
		//Reload the layout when switching between 2D and 3D boards
		if (!Boolean.valueOf(controller.board3dEnabled).equals(controller.loadedLayout3d)) {
			// The old view tree is recycled before a new layout replaces it.
			Utils.recycleView(controller.activity.findViewById(android.R.id.content));
			if (controller.setupMode) {
				controller.activity.setContentView(R.layout.chessboard_setup);
			} else if (controller.board3dEnabled) {
				controller.activity.setContentView(R.layout.chessboard_3d);
			} else {
				controller.activity.setContentView(R.layout.chessboard);
			}
			Display display = ((WindowManager) controller.activity.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Portrait screens with a height-to-width ratio under 1.34 hide the captured pieces;
			// for example, 1024x768 gives 1.33 and hides them, while 1920x1080 gives 1.78 and
			// keeps them.
			if (display.getHeight() > display.getWidth()
					&& (float) display.getHeight() / display.getWidth() < 1.34) {
				Log.d("ChessBoard", "No support for captured pieces display on vertical 4:3 screens");
				controller.capturedView = (CapturedPiecesView) controller.activity.findViewById(R.id.CapturedPiecesView);
				if (controller.capturedView != null) {
					controller.capturedView.setVisibility(View.GONE);
					controller.capturedView = null;
				}
			} else {
				controller.capturedView = (CapturedPiecesView) controller.activity.findViewById(R.id.CapturedPiecesView);
			}
			if (!controller.board3dEnabled) {
				// The 3D board skips loadResources here.
				controller.loadResources();
			}
			// Outside setup mode, these views are looked up and their clicks are routed to the
			// controller.
			if (!controller.setupMode) {
				controller.name1View = (TextView) controller.activity.findViewById(R.id.name1);
				controller.name1View.setOnClickListener(controller);
				controller.name2View = (TextView) controller.activity.findViewById(R.id.name2);
				controller.name2View.setOnClickListener(controller);
				controller.info1View = (TextView) controller.activity.findViewById(R.id.elo1);
				controller.info2View = (TextView) controller.activity.findViewById(R.id.elo2);
				controller.whiteClockView = (TextView) controller.activity.findViewById(R.id.clock1);
				controller.blackClockView = (TextView) controller.activity.findViewById(R.id.clock2);
				controller.leftButton = (ImageButton) controller.activity.findViewById(R.id.LeftButton);
				controller.leftButton.setOnClickListener(controller);
				controller.leftButton.setOnLongClickListener(controller);
				controller.rightButton = (ImageButton) controller.activity.findViewById(R.id.RightButton);
				controller.rightButton.setOnClickListener(controller);
				controller.rightButton.setOnLongClickListener(controller);
				controller.gauge = (GaugeButton) controller.activity.findViewById(R.id.GaugeButton);
				controller.gauge.setOnClickListener(controller);
				controller.flipButton = (ImageButton) controller.activity.findViewById(R.id.FlipButton);
				controller.flipButton.setOnClickListener(controller);
			}
			// Records which board type is loaded, so later resumes reload the layout only when the
			// setting changes.
			controller.loadedLayout3d = controller.board3dEnabled;
		}
		if (!controller.board3dEnabled) {
			// When switching board types, the unused board is dropped and garbage collection is
			// requested.
			if (controller.board3d != null) {
				controller.board3d = null;
				System.gc();
			}
			if (controller.board2d == null) {
				controller.board2d = (ChessBoard2d) controller.activity.findViewById(R.id.ChessBoard);
				controller.board2d.setChessBoard(controller);
			}
			controller.board2d.loadBitmaps(false);
			// resourcesChanged forces a reload and is reset to false near the end of this method.
			if (GameController.resourcesChanged) {
				controller.loadResources();
			}
		} else {
			if (controller.board2d != null) {
				controller.board2d = null;
				System.gc();
			}
			if (controller.board3d == null) {
				// When first created, the 3D board's surface view is added to the root layout.
				controller.board3d = new ChessBoardScreen(controller);
				((LinearLayout) controller.activity.findViewById(R.id.root)).addView(controller.board3d.surfaceView);
				controller.board3d.surfaceView.onResume();
			}
			ChessBoardScreen board3d = controller.board3d;
			// The piece-collision setting is re-read on every resume.
			board3d.pushNeighbours = PreferenceManager.getDefaultSharedPreferences(board3d.game.activity).getBoolean("piece_collisions", true);
		}
		controller.setFlipMode(boardFlip);
		controller.keyNavEnabled = true;
		GameController.resourcesChanged = false;
		// A fresh update thread is started on each resume, matching the interrupt in onPause.
		controller.updateThread = new Thread(controller);
		controller.updateThread.start();
		if (controller.board3d != null) {
			controller.board3d.surfaceView.onResume();
		}

		// Reattaches the engine callbacks cleared in onPause.
		engine.bestMoveListener = this;
		engine.listener = this;
	}

	//Notifies a move with sound, vibration, speech and status message
	public final void onMoveMade(ChessPosition position, int moveBits, boolean isHumanMove) {
		if (soundEnabled) {
			// A checking move plays the check sound and then the capture or move sound as well.
			if (position.isCheck()) {
				playSound(3);//check
			}
			if (MoveHelper.isCapture(moveBits)) {
				playSound(2);//capture
			} else {
				playSound(1);//move
			}
		}
		if (vibrationEnabled) {
			vibrate();
		}
		if (ttsEnabled) {
			// A zero move is not spoken.
			if (moveBits != 0 && ttsEngine != null) {
				String move = SquareBits.squareToString(MoveHelper.getFromSquare(moveBits));
				// The low 6 bits hold the target square index (0 to 63), which is turned into a
				// one-bit mask for squareToString; each square is spoken as two quoted characters,
				// so e2 to e4 is read as "e" "2" "e" "4".
				String moveTo = SquareBits.squareToString(1L << (moveBits & 63));
				ttsEngine.speak("\"" + move.charAt(0) + "\" \"" + move.charAt(1) +
					"\" \"" + moveTo.charAt(0) + "\" \"" + moveTo.charAt(1) + "\"",
					TextToSpeech.QUEUE_ADD, null);
			}
		}
		// Results are announced only after a human move: 1 is a white win, -1 a black win and 99 a
		// draw; otherwise a check message is shown if the side to move is in check.
		if (isHumanMove) {
			int result = position.getResult();
			if (result == 1) {
				showMessage(R.string.endgame_white_wins);
			} else if (result == -1) {
				showMessage(R.string.endgame_black_wins);
			} else if (result == 99) {
				showMessage(R.string.endgame_draw);
			} else if (position.isCheck()) {
				showMessage(R.string.check);
			}
		}
	}
}
