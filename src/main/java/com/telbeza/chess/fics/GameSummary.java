package com.telbeza.chess.fics;

public final class GameSummary {
    Integer number, minutes, increment;
    public Integer id;
    String result, description, date, time, whiteRating, blackRating, whiteTitle, blackTitle, variant;
    public String whiteName, blackName;
    Integer whiteRatingChange, blackRatingChange, flags;
}
