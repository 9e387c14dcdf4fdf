/*
 * Orders PGN games by a chosen column, case-insensitively for the player names and event, falling
 * back to game id for any other column name; the ascending flag flips the sign.
 */
package com.telbeza.chess.gamelist;

import com.chess.engine.pgn.PgnGame;

import java.util.Comparator;

public final class GameListComparator implements Comparator {
    String sortColumn;
    boolean ascending;

    public GameListComparator(String _sortColumn, boolean _ascending) {
        sortColumn = _sortColumn;
        ascending = _ascending;
    }

    @Override
    public final int compare(Object _game1, Object _game2) {
        PgnGame game1 = (PgnGame) _game1;
        PgnGame game2 = (PgnGame) _game2;
        if ("white_name".equals(sortColumn)) {
            // Example: with ascending false, "abc" against "abd" compares negative and becomes
            // positive, so "abd" sorts first.
            return (ascending ? 1 : -1) * game1.white.toLowerCase().compareTo(game2.white.toLowerCase());
        } else if ("black_name".equals(sortColumn)) {
            return (ascending ? 1 : -1) * game1.black.toLowerCase().compareTo(game2.black.toLowerCase());
        } else if ("event".equals(sortColumn)) {
            return (ascending ? 1 : -1) * game1.event.toLowerCase().compareTo(game2.event.toLowerCase());
        } else {
            return (ascending ? 1 : -1) * Long.valueOf(game1.id).compareTo(game2.id);
        }
    }
}
