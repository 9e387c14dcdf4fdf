/*
 * Keeps at most 50 string pairs in access order; adding a 51st drops the least recently used
 * entry.
 */
package com.telbeza.chess.db;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruMap extends LinkedHashMap<String, String> {
  final int maxEntries;

  LruMap() {
    super(50 + 21, 0.7f, true);
    maxEntries = 50;
  }

  @Override
  protected final boolean removeEldestEntry(Map.Entry<String, String> eldest) {
    return size() > maxEntries;
  }
}
