/*
 * Holds one move's game count and its win, draw and undefined tallies.
 */
package com.telbeza.chess.db;

public final class MoveStat {
    String move;
    int gameCount;
    int whiteWins;
    int blackWins;
    int drawCount;
    int undefinedCount;
}
