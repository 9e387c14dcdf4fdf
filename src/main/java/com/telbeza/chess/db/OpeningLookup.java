/*
 * Holds the shared opening cache of JSON strings, capped at 50 entries. It also turns one such
 * string into a call on a listener with its eco, opening and variation values.
 */
package com.telbeza.chess.db;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpeningLookup {
    public static LinkedHashMap<String, String> cache = new LruMap();

    public interface OpeningListener {
        public void onOpening(String eco, String opening, String variation);
    }

    /**
     * Throws JSONException if the text is not an object or a key is missing, and then the callback
     * is never called.
     */
    public static void parseOpening(String json, OpeningListener callback) throws JSONException {
        JSONObject obj = new JSONObject(json);
        callback.onOpening(
                obj.getString("eco"),
                obj.getString("opening"),
                obj.getString("variation")
        );
    }
}
