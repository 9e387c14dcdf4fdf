/*
 * Mutable record describing one game in a list, with players, ratings, timing and result; many
 * fields may be null, and the adapter checks several before use.
 */
package com.telbeza.chess.fics;

public final class GameSummary {
    public Integer number, minutes, increment;
    public Integer id;
    String result, description, date, time, whiteRating, blackRating, whiteTitle, blackTitle, variant;
    public String whiteName, blackName;
    Integer whiteRatingChange, blackRatingChange, flags;
    /**
     * ICC history lists (datagram 73) only.
     */
    Integer gameId, rated, whiteTime, whiteIncrement, blackTime, blackIncrement;
    String event, note;
}
