/*
 * Plain holder of parsed fields for one channel or game list entry; it has no behavior and its
 * fields are package-private.
 */
package com.telbeza.chess.fics;

public final class ChannelEntry {
    int id;
    String name, title;
    String rating, ratingType, ratingChange, extra, status;
    int time, increment;
    boolean rated;
    /**
     * ICC game list entries (datagram 161).
     */
    String whiteName, blackName, whiteRating, blackRating, timeControl, description;
    int state, plyCount;
    boolean myTurn;

}
