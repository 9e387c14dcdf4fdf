/*
 * Sends game queries to the remote database service and turns the JSON replies into PgnGame
 * headers. loadGames asks for games that reach a position, and searchGames asks for games that
 * match some text. Both take an optional page and start Utils.fetchAsync; in its callback they
 * parse a JSON array into a list and hand it to the success callback. Failure goes to
 * ErrorCallback.onLoadError, whether the request cannot start, the reply is null or parsing
 * throws. The nested interfaces are the callbacks used here and by the fetch callback classes.
 */
package com.telbeza.chess.db;

import com.chess.core.ChessPosition;
import com.chess.engine.pgn.PgnGame;
import com.telbeza.chess.ApiConfig;
import com.telbeza.chess.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameDatabase {
    /**
     * page and lastGamePosition may be null, in which case their query parameters are left out.
     */
    public final void loadGames(ChessPosition position, Integer page, Boolean lastGamePosition, final GameListCallback callback, final ErrorCallback errorCallback) {
        try {
            Utils.fetchAsync(
                                ApiConfig.apiUrl + "/db/position/games/" + Long.toHexString(position.getKey())
                                        + (page != null ? "?p=" + page : "")
                                        + (lastGamePosition != null ?
                                              ((page != null ? "&" : "?") + "lastGamePosition=" + lastGamePosition) : ""),
                    new Utils.StringCallback() {
                        @Override
                        public void onResult(String json) {
                            // A null reply counts as a failure and falls through to onLoadError.
                            if (json != null) {
                                try {
                                    ArrayList<PgnGame> gameList = new ArrayList<>();
                                    JSONArray array = new JSONArray(json);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject o = array.getJSONObject(i);
                                        PgnGame game = new PgnGame();

                                        // Fields are read with strict getters, so a missing key or
                                        // an unconvertible value throws, and the whole page is
                                        // reported as an error instead of being delivered in part.
                                        // No moves are read; list entries carry header data only.
                                        game.id = o.getLong("id");
                                        game.white = o.getString("white");
                                        game.whiteElo = o.getInt("whiteElo");
                                        game.black = o.getString("black");
                                        game.blackElo = o.getInt("blackElo");
                                        game.setResult(o.getString("result"));
                                        game.eco = o.getString("eco");
                                        game.setDate(o.getString("date"));
                                        game.setEvent(o.getString("event"));
                                        game.setSite(o.getString("site"));
                                        game.setRound(o.getString("round"));

                                        gameList.add(game);
                                    }
                                    callback.onGamesLoaded(gameList);
                                    // Returning here keeps a successful parse from also reaching
                                    // onLoadError below.
                                    return;
                                } catch (Exception ignored) {
                                }
                            }
                            errorCallback.onLoadError();
                        }
                    }
            );
        } catch (Exception e) {
            errorCallback.onLoadError();
        }
    }

    public final void searchGames(String query, Integer page, final GameSearchCallback callback, final ErrorCallback errorCallback) {
        try {
            Utils.fetchAsync(
                    ApiConfig.apiUrl + "/db/games?q=" + URLEncoder.encode(query, "utf-8") + (page != null ? "&p=" + page : ""),
                    new Utils.StringCallback() {
                        @Override
                        public void onResult(String json) {
                            if (json != null) {
                                try {
                                    ArrayList<PgnGame> gameList = new ArrayList<>();
                                    JSONArray array = new JSONArray(json);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject o = array.getJSONObject(i);
                                        PgnGame game = new PgnGame();

                                        // Same field mapping as in loadGames; any parse exception
                                        // sends the whole page to onLoadError instead.
                                        game.id = o.getLong("id");
                                        game.white = o.getString("white");
                                        game.whiteElo = o.getInt("whiteElo");
                                        game.black = o.getString("black");
                                        game.blackElo = o.getInt("blackElo");
                                        game.setResult(o.getString("result"));
                                        game.eco = o.getString("eco");
                                        game.setDate(o.getString("date"));
                                        game.setEvent(o.getString("event"));
                                        game.setSite(o.getString("site"));
                                        game.setRound(o.getString("round"));

                                        gameList.add(game);
                                    }
                                    callback.onGamesFound(gameList);
                                    return;
                                } catch (Exception ignored) {
                                }
                            }
                            errorCallback.onLoadError();
                        }
                    }
            );
        } catch (Exception e) {
            errorCallback.onLoadError();
        }
    }

    public interface GameListCallback {
        void onGamesLoaded(ArrayList<PgnGame> gameList);
    }

    /**
     * Implemented by callers that receive the move statistics that MoveStatFetchCallback delivers.
     */
    public interface MoveStatListCallback {
        void onMovesLoaded(ArrayList<MoveStat> moveStats);
    }

    public interface GameSearchCallback {
        void onGamesFound(ArrayList<PgnGame> gameList);
    }

    public interface GameCallback {
        void onGameLoaded(PgnGame game);
    }

    public interface ErrorCallback {
        void onLoadError();
    }
}
