/*
 * Holds one pending offer: id, sender, type and description. nextId hands out increasing ids from
 * a shared static counter, and the string constructor fills the fields by parsing one line.
 */
package com.telbeza.chess.fics;

public final class GameOffer {
    static int idCounter = 0;
    public int id;
    public String playerName, type, description;

    static int nextId() {
        return idCounter++;
    }

    public GameOffer() {
    }

    /**
     * Splits on runs of spaces, hyphens and equals signs. It requires <pt> or <pf> first, then
     * takes tokens 1, 3, 5 and 7 onward.
     */
    private void parse(String data) {
        String tokens[] = data.split("[ \\-\\=]+");
        if (!tokens[0].equals("<pt>") && !tokens[0].equals("<pf>"))
            throw new IllegalArgumentException("\"<pt>\" or \"<pf>\" not found");
        id = Integer.parseInt(tokens[1]);
        playerName = tokens[3];
        type = tokens[5];
        StringBuilder sb = new StringBuilder();
        sb.append(tokens[7]);
        for (int i = 8; i < tokens.length; ++i) {
            sb.append(" ");
            sb.append(tokens[i]);
        }
        description = sb.toString();
    }

    public GameOffer(String offerline) {
        parse(offerline);
    }
}
