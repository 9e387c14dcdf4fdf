/*
 * Handles a fetched opening JSON string for one key. It passes the parsed fields to the listener,
 * then stores the raw string in the shared cache under that key.
 */
package com.telbeza.chess.db;

import com.telbeza.chess.Utils;

public final class OpeningLoadCallback implements Utils.StringCallback {
  final OpeningLookup.OpeningListener listener;
  final OpeningLookup lookup;
  final String key;

  public OpeningLoadCallback(
      OpeningLookup p, OpeningLookup.OpeningListener l, String key) {
    lookup = p;
    listener = l;
    this.key = key;
  }

  @Override
  public final void onResult(String result) {
    try {
      if(result != null) {
        OpeningLookup.parseOpening(result, listener);
        // Caching comes after parsing, so text that fails to parse is never stored and any failure
        // is silently dropped.
        lookup.cache.put(key, result);
      }
    } catch (Exception e) {
      // ignored
    }
  }
}
