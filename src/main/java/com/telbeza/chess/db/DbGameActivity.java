/*
 * Shows one game from the remote database on the board and lets the user step through its moves.
 * onCreate fetches the game named by the gameId extra through GameFetchCallback, whose
 * onGameLoaded or onLoadError posts a code to messageHandler. The navigation callbacks post codes
 * 2 to 5 in the same way, and the play-position dialog posts 6. onEngineMessage handles each code:
 * it moves position through MoveNavigator, keeps gameIndex in step, then pushes the resulting FEN
 * and player labels to boardController. The progress dialog opened in onResume stays up until code
 * 1 arrives or the activity pauses.
 */
package com.telbeza.chess.db;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.chess.engine.pgn.PgnGame;
import com.telbeza.chess.ApiConfig;
import com.telbeza.chess.R;
import com.telbeza.chess.GameActivity;
import com.telbeza.chess.GameEventListener;
import com.telbeza.chess.Utils;
import com.telbeza.chess.gamelist.MoveNavigator;

public class DbGameActivity extends GameActivity implements
        GameEventListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener,
        GameDatabase.GameCallback, GameDatabase.ErrorCallback {
    /**
     * Null until onGameLoaded stores the fetched game; onResume and onEngineMessage test it to
     * tell whether loading has finished.
     */
    PgnGame currentGame;
    long gameId;
    GameDatabase gameDatabase;
    Toast infoToast;
    /**
     * Count of moves played from the start. It survives pause and resume, so code 1 can replay
     * back to the same spot, and code 3 treats reaching the node count as the end of the game.
     */
    int gameIndex;
    android.support.v7.app.AlertDialog playPositionDialog;
    ProgressDialog progressDialog;

    /**
     * Called both for code 1 and from onPause; clearing the field makes a second call do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds the toast once and reuses it afterwards; site and date pass through nullToEmpty.
     * Nothing is shown before the game has loaded.
     */
    private void showGameInfo() {
        if (currentGame != null) {
            if (infoToast == null) {
                String event = currentGame.event;
                String site = Utils.nullToEmpty(currentGame.site);
                String date = Utils.nullToEmpty(currentGame.date);
                String round = currentGame.round;
                String result = currentGame.result;
                infoToast = Toast.makeText(getApplicationContext(),
                        event + " " + site + "\n" + date + " " + round + "\n" + result,
                        Toast.LENGTH_LONG);
                infoToast.setGravity(Gravity.TOP, 0, 0);
            }
            infoToast.show();
        }
    }

    @Override
    public final void onBackward() {
        messageHandler.sendEmptyMessage(2);
    }

    @Override
    public final void onMove(int move) {
    }

    @Override
    public final void onEngineMessage(Message msg) {
        // Nothing can be drawn until both the game and the board position exist, so earlier
        // messages are dropped; a load error (-1) is still reported.
        if ((currentGame == null || position == null) && msg.what != -1) return;
        int move = 0;
        boolean loadPosition = false;
        switch (msg.what) {
            // Load failure: the error toast is shown and the activity closes, because there is no
            // game to display.
            case -1: {
                Toast toast = Toast.makeText(this, R.string.db_search_error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
                return;
            }
            // Sent on load and on every resume: replays the game up to the stored gameIndex, so 12
            // returns to the position after the twelfth move. It also closes the progress dialog.
            case 1:
                MoveNavigator.replayMovesUpTo(position, currentGame, gameIndex);
                dismissProgress();
                showGameInfo();
                loadPosition = true;
                break;
            case 2:
                gameIndex = MoveNavigator.undoPreviousMove(position, currentGame, gameIndex);
                loadPosition = true;
                break;
            case 3:
                gameIndex = MoveNavigator.playNextMove(position, currentGame, gameIndex);
                move = position.getLastMove();
                // Reaching the node count means the last move was just played: with 40 nodes, the
                // step that makes gameIndex 40 shows the game info.
                if (gameIndex >= currentGame.moves.nodes.size()) {
                    showGameInfo();
                }
                loadPosition = true;
                break;
            case 4:
                gameIndex = MoveNavigator.loadStartPosition(position, currentGame);
                loadPosition = true;
                break;
            case 5:
                gameIndex = MoveNavigator.replayAllMoves(position, currentGame);
                move = position.getLastMove();
                loadPosition = true;
                break;
            // Returns at once because no board redraw is wanted; saveAndStartOfflineGame takes
            // over from here.
            case 6:
                saveAndStartOfflineGame();
                return;
        }
        if (loadPosition) {
            boardController.player1Name = currentGame.white;
            boardController.player2Name = currentGame.black;
            // Missing or zero ratings show as empty text: 2450 gives "2450", while 0 gives "".
            boardController.player1Info = currentGame.whiteElo != null && currentGame.whiteElo != 0 ? String.valueOf(currentGame.whiteElo) : "";
            boardController.player2Info = currentGame.blackElo != null && currentGame.blackElo != 0 ? String.valueOf(currentGame.blackElo) : "";
            boardController.setPosition(position.getFen(), position.getLastMove(), false, false);
        }
        // Only forward steps (codes 3 and 5) set move, so only those report a move through
        // onMoveMade; the other codes just redraw.
        if (move != 0) {
            onMoveMade(position, move, true);
        }
        // With analysis on, the opening lookup is redone for whatever position resulted.
        if (analysisOn) {
            lookupOpening();
        }
    }

    @Override
    public final void onForward() {
        messageHandler.sendEmptyMessage(3);
    }

    @Override
    public final void onToEnd() {
        messageHandler.sendEmptyMessage(5);
    }

    @Override
    public final void onGameLoaded(PgnGame game) {
        currentGame = game;
        messageHandler.sendEmptyMessage(1);
    }

    @Override
    public final void onLoadError() {
        messageHandler.sendEmptyMessage(-1);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        boolean returnValue = true;
        if (item.getItemId() == R.id.menu_pgn_info) {
            showGameInfo();
        } else if (item.getItemId() == R.id.menu_pgn_play_position) {
            playPositionDialog.show();
        } else {
            returnValue = super.onMenuItemClick(item);
        }
        return returnValue;
    }

    @Override
    public final void onExitKey() {
        finish();
    }

    @Override
    public final void onToStart() {
        messageHandler.sendEmptyMessage(4);
    }

    @Override
    public final void onWhiteNameClick() {
    }

    @Override
    public final void onBlackNameClick() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both dialog buttons share this listener, so only a positive answer on the play-position
        // dialog posts code 6.
        if (playPositionDialog.equals(dialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 6));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing.
        gameId = intent.getLongExtra("gameId", 0);
        gameDatabase = new GameDatabase();
        try {
            Utils.fetchAsync(ApiConfig.apiUrl + "/db/game/" + gameId, new GameFetchCallback(gameDatabase, this, this));
        } catch (Exception e) {
            // A failure to start the request takes the same path as a failed reply: code -1 closes
            // the activity.
            onLoadError();
        }
        boardController.animated = false;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The dialog is not cancelable, so the user must answer Yes or No.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setNegativeButton(R.string.dialog_no, this);
        builder.setTitle(R.string.menu_problem_play_position);
        builder.setMessage(R.string.problem_play_position);
        playPositionDialog = builder.create();
    }

    @Override
    public void onMenuAction(View v) {
        if (menuView == null) {
            menuView = new PopupMenu(this, v);
            menuView.getMenuInflater().inflate(R.menu.db_game, menuView.getMenu());
            menuView.setOnMenuItemClickListener(this);
        }
        menuView.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the game is still loading, a cancelable indeterminate progress dialog covers the
        // wait. Once it has loaded, code 1 rebuilds the board at gameIndex.
        if (currentGame == null) {
            progressDialog = ProgressDialog.show(
                    this,
                    "",
                    getResources().getText(R.string.loading),
                    true,
                    true);
        } else {
            messageHandler.sendEmptyMessage(1);
        }
    }
}
