/*
 * Holds one seek, either filled field by field by the connection code or parsed from a text line
 * by the string constructor. parse splits the line on spaces and equals signs, checks the leading
 * tag to set canAccept, and reads each value from the token after its key. Titles arrive as a
 * hexadecimal bit mask and become space-separated abbreviations through titleNames; a trailing
 * non-digit on the rating goes to provShow.
 */
package com.telbeza.chess.fics;

public final class SeekInfo {

    /**
     * Indexed by bit position in the title mask; the loop in parse starts at bit 1, so index 0 is
     * never emitted.
     */
    static final String titleNames[] = {
            "U", "C", "GM", "IM", "FM", "WGM", "WIM", "WFM"
    };
    public int index;
    boolean canAccept;
    public String userName;
    String titles;
    char provShow;
    int rating;
    int gameTime;
    int timeInc;
    boolean rated;
    String type;
    String variant;
    char color;
    int ratingFrom;
    int ratingTo;
    boolean autoAccept;
    boolean formula;

    public SeekInfo() {
    }

    private void parse(String seekInfo) {
        // Tokens alternate key and value, so values sit at indices 1, 3, 5 and so on up to 23; a
        // shorter line throws ArrayIndexOutOfBoundsException.
        String[] tk = seekInfo.split("[ =]+");
        if (tk[0].equals("<s>"))
            canAccept = true;
        else if (tk[0].equals("<sn>"))
            canAccept = false;
        else
            throw new IllegalArgumentException("\"<s>\" or \"<sn>\" not found");
        index = Integer.parseInt(tk[1]);
        userName = tk[3];
        // Example: mask "6" has bits 1 and 2 set and gives "C GM", while mask "0" gives an empty
        // string.
        int nTitle = Integer.parseInt(tk[5], 16);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < 8; ++i) {
            if ((1 << i & nTitle) != 0) {
                if (sb.length() != 0)
                    sb.append(" ");
                sb.append(titleNames[i]);
            }
        }
        titles = sb.toString();
        String sRating = tk[7];
        // Example: "1500P" sets provShow to 'P' and rating to 1500; an all-digit rating leaves
        // provShow as the zero char.
        if (!Character.isDigit(sRating.charAt(sRating.length() - 1))) {
            provShow = sRating.charAt(sRating.length() - 1);
            sRating = sRating.substring(0, sRating.length() - 1);
        }
        rating = Integer.parseInt(sRating);
        gameTime = Integer.parseInt(tk[9]);
        timeInc = Integer.parseInt(tk[11]);
        rated = tk[13].equals("r");
        type = tk[15];
        color = tk[17].charAt(0);
        // The range must have both ends, as in "1000-1800", or reading index 1 throws.
        String ratingRange[] = tk[19].split("-");
        ratingFrom = Integer.parseInt(ratingRange[0]);
        ratingTo = Integer.parseInt(ratingRange[1]);
        autoAccept = tk[21].equals("t");
        formula = tk[23].equals("t");
    }

    public SeekInfo(String seekInfo) {
        parse(seekInfo);
    }

    @Override
    public String toString() {
        return "SeekInfo [autoAccept=" + autoAccept + ", canAccept=" + canAccept + ", color=" + color
                + ", formula=" + formula + ", gameTime=" + gameTime + ", index=" + index + ", name=" + userName
                + ", provShow=" + provShow + ", rated=" + rated + ", rating=" + rating + ", ratingFrom="
                + ratingFrom + ", ratingTo=" + ratingTo + ", timeInc=" + timeInc + ", titles=" + titles + ", type="
                + type + ", getColor()=" + color + ", getGameTime()=" + gameTime + ", getIndex()="
                + index + ", getUserName()=" + userName + ", getProvShow()=" + provShow + ", getRating()="
                + rating + ", getRatingFrom()=" + ratingFrom + ", getRatingTo()=" + ratingTo + ", getTimeInc()="
                + timeInc + ", getTitles()=" + titles + ", getType()=" + type + ", isAutoAccept()="
                + autoAccept + ", isCanAccept()=" + canAccept + ", isFormula()=" + formula + ", isRated()="
                + rated + ", getClass()=" + String.valueOf(getClass())
                + ", hashCode()=" + hashCode() + ", toString()=" + super.toString()
                + "]";
    }

}
