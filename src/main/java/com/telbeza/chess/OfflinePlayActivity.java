/*
 * Runs an offline chess game on the device, between two humans or against the engine, and keeps
 * the game as PGN text in shared preferences so it can be replayed on the next onCreate. Board
 * callbacks and engine best moves are all posted to messageHandler as MSG_ codes and handled in
 * onEngineMessage. That method updates the position and the state field, redraws the board, and
 * starts an engine search when the computer is to move. applyPreferences sets computerColor and
 * the engine limits, and onResume runs it before the first refresh message. Undone moves sit on a
 * redo stack that forward and to-end replay. The popup menu opens a new-game dialog, board setup
 * and PGN export.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.chess.core.MoveHelper;
import com.chess.engine.pgn.PgnGame;
import com.chess.engine.pgn.GameNode;
import com.chess.engine.pgn.MoveNode;
import com.chess.engine.pgn.PgnParser;
import com.telbeza.chess.engine.EngineSettings;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

public class OfflinePlayActivity extends GameActivity implements
        DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener,
        GameEventListener {

    /**
     * Log tag, used when restoring the saved PGN fails.
     */
    static final String TAG = OfflinePlayActivity.class.getSimpleName();

    /**
     * The new-game dialog and its view are built on first use in onMenuItemClick and reused after
     * that; onClick tells this dialog from pgnDialog by comparing them.
     */
    View newGameView;
    android.support.v7.app.AlertDialog newGameDialog;
    /**
     * Rebuilt each time the new-game dialog opens; onClick reads eloValues from the same object,
     * so it has to be set before the dialog can be confirmed.
     */
    EngineSettings.EloOptions engineOptions;
    String variant;
    int elo;

    /*	variant: standard
    computerColor: -1, 0, 1
    alternateColors: boolean
    computerTomove: boolean
    */
    boolean computerToMove = false;
    /**
     * Side the engine plays: 1 means the engine is white (player1, board flipped), -1 means black,
     * 0 means no engine. The computer is to move when isWhiteToMove equals computerColor == 1.
     */
    int computerColor = 0;
    /**
     * True for the "alternate" opponent setting; each MSG_NEW_GAME then negates computerColor, so
     * the engine changes side every game.
     */
    boolean alternateColors = false;

    /**
     * Last PGN built by buildPgn; exportPgn writes this text, so an export holds the game as of
     * the last move, new game or board setup.
     */
    String pgn;

    View pgnView;
    android.support.v7.app.AlertDialog pgnDialog;

    private static final int
            STATE_PLAYING = 1,
            STATE_ENGINE_THINKING = 2,
            STATE_GAME_FINISHED = 3,
            STATE_STOPPED = 4;

    /**
     * One of the STATE_ values. onEngineMessage checks it to drop messages that arrive at the
     * wrong time, such as a human move while the engine is thinking, or anything at all after
     * onPause.
     */
    int state;

    static final int
            MSG_MOVE_MADE = 1,
            MSG_ENGINE_MOVE_MADE = 2,
            MSG_TAKE_BACK = 3,
            MSG_REPEAT_MOVE = 4,
            MSG_NEW_GAME = 5,
            MSG_GO_TO_START = 6,
            MSG_GO_TO_END = 7;

    /**
     * This holds the undone moves so they can be redone. It is static and so shared
     * across instances, which is why onCreate clears it. Any new move also clears it.
     */
    static Stack<Integer> history = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the saved game: the stored PGN's start FEN, or the standard start when it has
        // none, then each move node played in order. Any exception along the way is only logged,
        // so a partly replayed game stays as it is.
        super.onCreate(savedInstanceState);
        pgn = prefs.getString("pgn", null);
        history.clear();
        try {
            PgnGame game = PgnParser.parse(pgn);
            if (game.fen != null) {
                position.setFen(game.fen, null);
            } else {
                position.setFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", null);
            }
            for (GameNode item : game.moves.nodes) {
                if (item instanceof MoveNode) {
                    // Each SAN move is turned into the int move code that goToMove takes, against
                    // the current position, so moves must be replayed in order.
                    position.goToMove(MoveHelper.toValue(position, ((MoveNode) item).move, true));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error setting pgn " + e.toString());
        }
        // Restores the clock values saved by buildPgn, including the time stamp the running clock
        // started from.
        boardController.whiteTime = prefs.getLong("whiteTime", 0);
        boardController.blackTime = prefs.getLong("blackTime", 0);
        boardController.clockStartMillis = prefs.getLong("lastTime", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyPreferences();
        // onPause set STATE_STOPPED, which makes onEngineMessage ignore everything; this reopens
        // it. Message code 0 matches no case, so its handling only redraws the board and starts
        // the engine if the computer is to move.
        state = STATE_PLAYING;
        messageHandler.sendEmptyMessage(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, as the PGN request asks for a single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // Code 1 is what PermissionHelper.requestWriteStoragePermission gets from the
                // PGN menu item.
                case 1: // Storage permission requested for the PGN export
                    showPgnDialog();
                    break;
            }
        }
    }

    private void applyPreferences() {
        // Opponent "blacks" makes the engine play black (-1), "whites" white (1) and "humans"
        // nobody (0). Any other value means alternating; it then takes the side saved in
        // computerColorInt, defaulting to black, and a saved 0 becomes -1 so that negating it
        // still alternates.
        variant = prefs.getString("variant", "standard");
        String sOpponent = prefs.getString("opponent", "alternate");
        computerColor = 0;
        alternateColors = false;
        if ("blacks".equals(sOpponent)) {
            computerColor = -1;
        } else if ("whites".equals(sOpponent)) {
            computerColor = 1;
        } else if ("humans".equals(sOpponent)) {
            computerColor = 0;
        } else {
            alternateColors = true;
            computerColor = prefs.getInt("computerColorInt", -1);
            if (computerColor == 0) {
                computerColor = -1;
            }
        }
        elo = Integer.valueOf(prefs.getString("elo", "2100"));
        // The level setting is in seconds and moveTime is in milliseconds, so level "3" gives
        // 3000.
        engine.moveLimits.moveTime = Integer.valueOf(prefs.getString("level", "1")) * 1000;
        engine.moveOptions.limitStrength = true;
        engine.moveOptions.update();
        engine.moveOptions.elo = elo;
        engine.moveOptions.update();
        // An external engine takes its options when it starts: stopping it applies the new ones.
        engine.stopMove();
        updatePlayerNames();
    }

    /**
     * player1 is white and player2 is black, as buildPgn reads them. An engine side shows the
     * engine name, or the player_android string when it has none, plus the saved Elo. A human side
     * shows the stored name, or player_human when that is empty.
     */
    private void updatePlayerNames() {
        String p;
        boardController.player1Title = null;
        boardController.player2Title = null;
        if (computerColor == 1) {
            p = EngineSettings.getEngineName(this, 0);
            if (p == null) {
                p = getResources().getText(R.string.player_android).toString();
            }
            boardController.player1Name = p;
            boardController.player1Info = EngineSettings.getSavedElo(this);
        } else {
            p = prefs.getString("human_white_name", "");
            if ("".equals(p)) {
                p = getResources().getText(R.string.player_human).toString();
            }
            boardController.player1Name = p;
            boardController.player1Info = null;
        }
        if (computerColor == -1) {
            p = EngineSettings.getEngineName(this, 0);
            if (p == null) {
                p = getResources().getText(R.string.player_android).toString();
            }
            boardController.player2Name = p;
            boardController.player2Info = EngineSettings.getSavedElo(this);
        } else {
            p = prefs.getString("human_black_name", "");
            if ("".equals(p)) {
                p = getResources().getText(R.string.player_human).toString();
            }
            boardController.player2Name = p;
            boardController.player2Info = null;
        }
    }


    private void showPgnDialog() {
        // Built once and reused; both buttons report back to onClick, which only acts on the
        // positive one.
        if (pgnDialog == null) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_yes, this);
            pgnView = LayoutInflater.from(this).inflate(R.layout.pgn, null);
            builder.setNegativeButton(R.string.dialog_no, this);
            builder.setView(pgnView);
            builder.setTitle(R.string.menu_pgn);
            builder.setMessage(null);
            pgnDialog = builder.create();
        }
        // Each time it opens, the file name field is reset to game_ plus the current date and time
        // to the minute, in yyyyMMdd_HHmm form.
        java.util.Date theDate = new Date(System.currentTimeMillis());
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMdd_HHmm");
        String l = curFormater.format(theDate);
        ((TextView) pgnView.findViewById(R.id.PgnFileName)).setText("game_" + l + ".pgn");

        if (!pgnDialog.isShowing()) {
            pgnDialog.show();
        }
    }

    private void exportPgn(boolean email, String filename) {
        try {
            // An empty name falls back to chess.pgn in the external storage root. An existing file
            // of that name is deleted and written again.
            if (filename == null || "".equals(filename)) {
                filename = "chess.pgn";
            }
            File outputFile = new File(Environment.getExternalStorageDirectory(), filename);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            outputFile.createNewFile();
            FileWriter fw = new FileWriter(outputFile);
            fw.append(pgn);
            fw.close();
            // For email, the file is offered to a chooser of apps that accept a file stream;
            // otherwise only a saved message is shown. Any exception shows the error message
            // instead.
            if (email) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/x-chess-pgn");
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("file://" + outputFile.getPath()));
                startActivity(Intent.createChooser(emailIntent, "Choose Method"));
            } else {
                showMessage(R.string.pgn_saved);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(R.string.error_pgn);
        }
    }

    /**
     * Writes the PGN tag section and the move text into this.pgn, then stores it with the clocks
     * and computerColor in preferences. onCreate restores from those values and applyPreferences
     * reads computerColorInt.
     */
    private void buildPgn() {
        String white = boardController.player1Name;
        String black = boardController.player2Name;
        StringBuilder pgn = new StringBuilder();
        // Empty or missing names become "?".
        if (white == null || "".equals(white)) {
            white = "?";
        }
        if (black == null || "".equals(black)) {
            black = "?";
        }

        pgn.append("[Event \"").append("Chess Game").append("\"]\n");
        pgn.append("[Site \"").append("-").append("\"]\n");
        java.util.Date theDate = new Date();
        // getYear counts from 1900 and getMonth from 0, hence the offsets. Month and day are
        // zero-padded.
        pgn.append("[Date \"").append(theDate.getYear() + 1900).append('.')
                .append(String.format(java.util.Locale.US, "%02d", theDate.getMonth() + 1)).append('.')
                .append(String.format(java.util.Locale.US, "%02d", theDate.getDate())).append("\"]\n");
        pgn.append("[Round \"?\"]\n");
        pgn.append("[White \"").append(white).append("\"]\n");
        pgn.append("[Black \"").append(black).append("\"]\n");
        // Result codes -1, 1 and 99 map to 0-1, 1-0 and 1/2-1/2; any other value keeps "*", the
        // running-game mark.
        String result = "*";
        switch (position.getResult()) {
            case -1:
                result = "0-1";
                break;
            case 1:
                result = "1-0";
                break;
            case 99:
                result = "1/2-1/2";
                break;
        }
        pgn.append("[Result \"").append(result).append("\"]\n");
        // A FEN tag is written only when the game did not start from the standard position, so
        // setups and chess960 games keep their start.
        if (!"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(position.fen)) {
            pgn.append("[FEN \"").append(position.fen).append("\"]\n");
        }
        // PlyCount is the number of half-moves played from startPly; with startPly 0 and endPly 5
        // it is 5.
        pgn.append("[PlyCount \"").append(position.endPly - position.startPly).append("\"]\n");
        pgn.append("\n");

        StringBuilder pgn2 = new StringBuilder();

        for (int i = position.startPly; i < position.endPly; ++i) {
            pgn2.append(" ");
            // A move number goes before each white move only: ply 4 gives "3. ". A game whose
            // first ply is odd starts with no number.
            if ((i & 1) == 0) {
                pgn2.append((i >>> 1) + 1).append(". ");
            }
            pgn2.append(position.getMoveSan(i));
        }
        pgn2.append(" ").append(result);
        // Splitting on whitespace gives a leading empty word from the first space, which appends
        // nothing since col is still 0.
        String[] words = pgn2.toString().split("[ \\t\\n\\x0B\\f\\r]+");
        int col = 0;
        for (String word : words) {
            // Lines wrap at 80 columns: with col at 78, the word "e4" needs 2 + 78 + 1 = 81
            // columns, so it starts a new line instead of taking a space.
            if (word.length() + col + 1 > 80) {
                pgn.append('\n');
                col = 0;
            } else if (col > 0) {
                pgn.append(' ');
                col += 1;
            }
            col += word.length();
            pgn.append(word);
        }
        this.pgn = pgn.toString();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pgn", this.pgn);
        editor.putLong("whiteTime", boardController.whiteTime);
        editor.putLong("blackTime", boardController.blackTime);
        editor.putLong("lastTime", boardController.clockStartMillis);
        editor.putInt("computerColorInt", computerColor);
        editor.commit();
    }

    @Override
    public final void onEngineMessage(Message msg) {
        int move;
        // onPause sets STATE_STOPPED, so messages still queued then are dropped.
        if (state == STATE_STOPPED) {
            return;
        }
        // Any message ends a running search; if the computer is still to move afterwards, a new
        // one is started further down.
        if (engine.moveSearching) {
            engine.stopMove();
        }
        computerToMove = false;
        move = 0;
        switch (msg.what) {
            case MSG_TAKE_BACK:
                state = STATE_PLAYING;
                // The first position has last move 0, so nothing is pushed or taken back past the
                // start.
                if (position.getLastMove() != 0) {
                    // Push the move before undoing so MSG_REPEAT_MOVE can return to it with
                    // goToMove.
                    history.push(position.getLastMove());
                }
                position.undoMove();
                // If playing against the computer, undo another move.
                if (computerColor != 0 && Boolean.valueOf(position.isWhiteToMove()).equals(computerColor == 1)) {
                    if (position.getLastMove() != 0) {
                        history.push(position.getLastMove());
                    }
                    position.undoMove();
                }
                break;
            case MSG_REPEAT_MOVE:
                if (state != STATE_PLAYING) {
                    return;
                }
                if (history.size() > 0) {
                    // The second pop mirrors the double take back, replaying the human's move and
                    // the engine's reply together.
                    position.goToMove(history.pop());
                }
                // If playing against the computer, repeat another move.
                if (computerColor != 0 && Boolean.valueOf(position.isWhiteToMove()).equals(computerColor == 1)) {
                    if (history.size() > 0) {
                        position.goToMove(history.pop());
                    }
                }
                break;
            case MSG_MOVE_MADE:
                if (state != STATE_PLAYING) {
                    return;
                }
                move = msg.arg1;
                position.goToMove(move);
                // A new move branches from the current position, so the undone moves can no longer
                // be replayed.
                history.clear();
                if (computerColor == 0) {
                    state = STATE_PLAYING;
                }
                break;
            case MSG_GO_TO_START:
                state = STATE_PLAYING;
                // Moves are pushed last first, so popping later replays them from the start in
                // order.
                while (position.getLastMove() != 0) {
                    history.push(position.getLastMove());
                    position.undoMove();
                }
                break;
            case MSG_NEW_GAME:
                showMessage(R.string.new_game_button);
                state = STATE_PLAYING;
                boardController.startClock();
                if (alternateColors) {
                    // The engine changes sides before the names are updated and the board is
                    // flipped below.
                    computerColor = -computerColor;
                }
                updatePlayerNames();
                if ("chess960".equals(variant)) {
                    Random r = new Random();
                    // nextFloat is below 1, so the start index is between 0 and 959.
                    position.newChess960Game((int) (960 * r.nextFloat()));
                } else {
                    position.newGame();
                }
                history.clear();
                // Saves the fresh game together with the new computerColor, so the next
                // alternation starts from it.
                buildPgn();
                break;
            case MSG_ENGINE_MOVE_MADE: // Engine move made.
                // A best move is only accepted while the engine is thinking. One that arrives
                // after a take back, navigation or new game has reset the state is dropped.
                if (state != STATE_ENGINE_THINKING) {
                    return;
                }
                move = msg.arg1;
                position.goToMove(move);
                state = STATE_PLAYING;
                history.clear();
                break;
            case MSG_GO_TO_END:
                // Repeat all the undone moves.
                if (state != STATE_PLAYING) {
                    return;
                }
                while (history.size() > 0) {
                    position.goToMove(history.pop());
                }
                break;
        }
        // A non-zero result finishes the game, which keeps the engine from being started below.
        if (position.getResult() != 0) {
            state = STATE_GAME_FINISHED;
        }
        if (state != STATE_GAME_FINISHED && computerColor != 0 &&
                Boolean.valueOf(position.isWhiteToMove()).equals(computerColor == 1)) {
            state = STATE_ENGINE_THINKING;
            computerToMove = true;
        }
        // The engine's side goes to the top. With two humans the side to move goes to the bottom,
        // so the board turns after each move.
        if (computerColor == 1) {
            boardController.setWhiteAtBottom(false);
        } else if (computerColor == -1) {
            boardController.setWhiteAtBottom(true);
        } else {
            boardController.setWhiteAtBottom(position.isWhiteToMove());
        }
        boardController.stopClock();
        boardController.setPosition(position.getFen(), position.getLastMove(), state == STATE_PLAYING, true);

        // The clock start is only reset when the game has moves and is still running.
        if (state != STATE_GAME_FINISHED && position.endPly > 0) {
            boardController.clockStartMillis = System.currentTimeMillis();
        }

        // move is set only by MSG_MOVE_MADE and MSG_ENGINE_MOVE_MADE, so only played moves notify
        // onMoveMade and save the PGN; navigation leaves the saved game as it is.
        if (move != 0) {
            onMoveMade(position, move, true);
            buildPgn();
        }
        if (computerToMove) {
            String fen = position.fen;
            String moves = position.getMoveList();
            // Only start a new search when the engine is not already searching this position
            if (!engine.moveSearching || !fen.equals(engine.moveFen) || !moves.equals(engine.moveMoves)) {
                engine.moveSearching = true;
                engine.moveFen = fen;
                engine.moveMoves = moves;
                engine.moveThread = engine.new MoveThread();
                engine.moveThread.start();
            }
        }
        if (analysisOn) {
            lookupOpening();
        }
    }

    @Override
    public final void onBestMove(String bm) {
        // The engine's move text is turned into a move code against the current position and goes
        // through the message queue like any other move; outside STATE_ENGINE_THINKING it is
        // ignored.
        if (state == STATE_ENGINE_THINKING) {
            final int move = MoveHelper.toValue(position, bm, true);
            messageHandler.sendMessage(Message.obtain(messageHandler, MSG_ENGINE_MOVE_MADE, move, 0));
        }
    }

    @Override
    public final void onMove(int move) {
        // Board moves are not checked here; onEngineMessage drops them unless the state is
        // STATE_PLAYING.
        messageHandler.sendMessage(Message.obtain(messageHandler, MSG_MOVE_MADE, move, 0));
    }

    @Override
    public final void onExitKey() {
        boardController.stopClock();
        // The clock is stopped before the activity closes.
        finish();
    }

    @Override
    public final void onWhiteNameClick() {
    }

    @Override
    public final void onBlackNameClick() {

    }

    @Override
    public final void onBackward() {
        // Navigation buttons only post messages; the undo and redo work, and the engine restart it
        // may need, happen in onEngineMessage.
        messageHandler.sendMessage(Message.obtain(messageHandler, MSG_TAKE_BACK));
    }

    @Override
    public final void onToStart() {
        messageHandler.sendMessage(Message.obtain(messageHandler, MSG_GO_TO_START));
    }

    @Override
    public final void onForward() {
        messageHandler.sendMessage(Message.obtain(messageHandler, MSG_REPEAT_MOVE));
    }

    @Override
    public final void onToEnd() {
        messageHandler.sendMessage(Message.obtain(messageHandler, MSG_GO_TO_END));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks further message handling until onResume sets STATE_PLAYING again.
        state = STATE_STOPPED;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 1 is the board setup started from the menu. Only result code 666 applies the
            // returned FEN: the clocks are stopped and zeroed and the new start is saved with
            // buildPgn.
            case 1: // Board setup
                if (resultCode == 666) {
                    boardController.stopClock();
                    boardController.whiteTime = 0;
                    boardController.blackTime = 0;
                    position.setFen((String) data.getExtras().get("fen"), null);
                    buildPgn();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons of the new-game dialog save the spinner choices. Each spinner position
        // indexes a values array, so the spinner entries and the arrays must be in the same order.
        if (dialog.equals(newGameDialog)) {
            SharedPreferences.Editor editor = prefs.edit();
            Spinner spinner = (Spinner) newGameView.findViewById(R.id.NewGameOpponent);
            String[] vals = getResources().getStringArray(R.array.opponent_values);
            editor.putString("opponent", vals[spinner.getSelectedItemPosition()]);

            // The Elo spinner is only shown, and only saved, when the engine has an Elo range.
            if (engineOptions.hasEloRange) {
                spinner = (Spinner) newGameView.findViewById(R.id.NewGameElo);
                editor.putString("elo", engineOptions.eloValues[spinner.getSelectedItemPosition()]);
            }

            spinner = (Spinner) newGameView.findViewById(R.id.NewGameLevel);
            vals = getResources().getStringArray(R.array.levels_values);
            editor.putString("level", vals[spinner.getSelectedItemPosition()]);

            spinner = (Spinner) newGameView.findViewById(R.id.Variant);
            vals = getResources().getStringArray(R.array.offline_variants_values);
            editor.putString("variant", vals[spinner.getSelectedItemPosition()]);

            editor.commit();

            // The settings are applied at once; the positive button also starts a new game with
            // them.
            applyPreferences();

            if (which == DialogInterface.BUTTON_POSITIVE) {
                messageHandler.sendEmptyMessage(MSG_NEW_GAME);
            } else {
                // Only refresh the board with the new parameters
                messageHandler.sendEmptyMessage(0);
            }
        } else if (dialog.equals(pgnDialog)) {
            // Only the positive button exports; the radio button chooses between the email chooser
            // and a plain save, both using the typed file name.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                RadioButton rb = (RadioButton) pgnView.findViewById(R.id.PgnEmail);
                if (rb.isChecked()) {
                    exportPgn(true, ((EditText) pgnView.findViewById(R.id.PgnFileName)).getText().toString());
                } else {
                    exportPgn(false, ((EditText) pgnView.findViewById(R.id.PgnFileName)).getText().toString());
                }
            }
        }
    }

    @Override
    public void onMenuAction(View v) {
        // The popup menu is inflated once and reused.
        if (menuView == null) {
            menuView = new PopupMenu(this, v);
            menuView.getMenuInflater().inflate(R.menu.offline, menuView.getMenu());
            menuView.setOnMenuItemClickListener(this);

        }
        menuView.show();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_new) {
            if (newGameDialog == null) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                newGameView = LayoutInflater.from(this).inflate(R.layout.offline_new_game, null);
                builder.setPositiveButton(R.string.new_game_button, this);
                builder.setNegativeButton(R.string.parameters_button, this);
                builder.setTitle(R.string.new_game);
                builder.setView(newGameView);
                newGameDialog = builder.create();
            }
            // The dialog opens with the spinners set to the saved values, using the same defaults
            // as applyPreferences.
            String opponent = prefs.getString("opponent", "alternate");
            String elo = prefs.getString("elo", "2100");
            String level = prefs.getString("level", "1");
            String variant = prefs.getString("variant", "standard");
            int opponentPos = Utils.indexOf(getResources().getStringArray(R.array.opponent_values), opponent);
            int levelPos = Utils.indexOf(getResources().getStringArray(R.array.levels_values), level);
            int variantPos = Utils.indexOf(getResources().getStringArray(R.array.offline_variants_values), variant);
            Spinner spinner = (Spinner) newGameView.findViewById(R.id.NewGameOpponent);
            spinner.setSelection(opponentPos);
            spinner = (Spinner) newGameView.findViewById(R.id.NewGameLevel);
            spinner.setSelection(levelPos);
            spinner = (Spinner) newGameView.findViewById(R.id.Variant);
            spinner.setSelection(variantPos);

            final TextView t = (TextView) newGameView.findViewById(R.id.NewGameEloText);
            spinner = (Spinner) newGameView.findViewById(R.id.NewGameElo);
            engineOptions = EngineSettings.buildEloOptions(this);
            if (engineOptions.hasEloRange) {
                t.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                ArrayAdapter<String> eloAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, engineOptions.eloLabels);
                eloAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(eloAdapter);
                int eloPos = Utils.indexOf(engineOptions.eloValues, elo);
                spinner.setSelection(eloPos);
            } else {
                t.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
            newGameDialog.show();
        } else if (item.getItemId() == R.id.menu_setup_board) {
            Intent intent = new Intent(getApplicationContext(), SetupBoardActivity.class);
            intent.putExtra("fen", position.getFen());
            // Request code 1 is matched in onActivityResult, which reads the fen extra the setup
            // screen returns.
            startActivityForResult(intent, 1);
        } else if (item.getItemId() == R.id.menu_pgn) {
            // When this call returns true the dialog opens now; otherwise
            // onRequestPermissionsResult opens it after a grant for code 1.
            if (PermissionHelper.requestWriteStoragePermission(this, 1)) {
                showPgnDialog();
            }
        } else {
            return super.onMenuItemClick(item);
        }
        return true;
    }


}
