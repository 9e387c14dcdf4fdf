/*
 * Parses a JSON array of per-move statistics into MoveStat objects and hands the list to
 * MoveStatListCallback; a null reply or any parse failure calls onLoadError instead.
 */
package com.telbeza.chess.db;

import com.telbeza.chess.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class MoveStatFetchCallback implements Utils.StringCallback {
    final GameDatabase database;
    final GameDatabase.MoveStatListCallback callback;
    final GameDatabase.ErrorCallback errorCallback;

    MoveStatFetchCallback(GameDatabase database, GameDatabase.MoveStatListCallback callback, GameDatabase.ErrorCallback errorCallback) {
        this.database = database;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void onResult(String json) {
        if (json != null) {
            try {
                ArrayList<MoveStat> moveStats = new ArrayList<>();
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    MoveStat moveStat = new MoveStat();
                    moveStat.move = object.getString("move");
                    // Reply keys differ from the field names: games, white, black, draw and
                    // undefined fill gameCount, whiteWins, blackWins, drawCount and
                    // undefinedCount.
                    moveStat.gameCount = object.getInt("games");
                    moveStat.whiteWins = object.getInt("white");
                    moveStat.blackWins = object.getInt("black");
                    moveStat.drawCount = object.getInt("draw");
                    moveStat.undefinedCount = object.getInt("undefined");
                    moveStats.add(moveStat);
                }
                // The list is delivered only when every entry has parsed; one bad entry discards
                // all of them.
                callback.onMovesLoaded(moveStats);
                return;
            } catch (Exception ignored) {
            }
        }
        errorCallback.onLoadError();
    }
}
