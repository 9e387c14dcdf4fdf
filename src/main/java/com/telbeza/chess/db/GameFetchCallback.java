/*
 * Turns the JSON reply for one database game into a PgnGame, moves included, and passes it to
 * GameCallback.onGameLoaded; a null reply or any parse exception goes to ErrorCallback.onLoadError
 * instead.
 */
package com.telbeza.chess.db;

import com.chess.engine.pgn.PgnGame;
import com.chess.engine.pgn.MoveNode;
import com.chess.engine.game.MoveList;
import com.telbeza.chess.Utils;

import org.json.JSONObject;

final class GameFetchCallback implements Utils.StringCallback {
    final GameDatabase database;
    final GameDatabase.GameCallback callback;
    final GameDatabase.ErrorCallback errorCallback;

    GameFetchCallback(GameDatabase database, GameDatabase.GameCallback callback, GameDatabase.ErrorCallback errorCallback) {
        this.database = database;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void onResult(String json) {
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                PgnGame game = new PgnGame();
                // Header fields use strict getters, so any missing key aborts the whole load.
                game.id = object.getLong("id");
                game.white = object.getString("white");
                game.whiteElo = object.getInt("whiteElo");
                game.black = object.getString("black");
                game.blackElo = object.getInt("blackElo");
                game.setResult(object.getString("result"));
                game.eco = object.getString("eco");
                game.setDate(object.getString("date"));
                game.setEvent(object.getString("event"));
                game.setSite(object.getString("site"));
                game.setRound(object.getString("round"));
                MoveList moveList = new MoveList();
                // Moves come as a single space-separated string
                for (String moveText : object.getString("moves").split(" ")) {
                    moveList.nodes.add(new MoveNode(null, moveText, null));
                }
                game.moves = moveList;
                callback.onGameLoaded(game);
                // Returning here stops a successful load from also being reported as an error.
                return;
            } catch (Exception ignored) {
            }
        }
        errorCallback.onLoadError();
    }
}
