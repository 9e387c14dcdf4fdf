/*
 * Builds PGN text for a ChessPosition. write takes the given result, or maps getResult() to one,
 * and emits the seven standard tags, adding SetUp and FEN when the game did not start from the
 * standard position. It then writes the SAN of each ply recorded since the FEN, followed by the
 * result, wrapped into lines. tag escapes every value.
 */
package com.chess.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes a position's moves as a PGN game. */
public class PgnWriter {
	/** A null site is written "?"; a null result is the position's own (getResult()). */
	public static String write(ChessPosition position, String white, String black, String site, String result) {
		if (result == null) {
			int r = position.getResult();
			result = r == 1 ? "1-0" : r == -1 ? "0-1" : r == 99 ? "1/2-1/2" : "*";
		}
		StringBuilder s = new StringBuilder();
		String[] tags = {"Event", "?", "Site", site, "Date", new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date()),
				"Round", "?", "White", white, "Black", black, "Result", result};
		for (int i = 0; i < tags.length; i += 2) tag(s, tags[i], tags[i + 1]);
		if (!ChessPosition.START.equals(position.fen)) {
			tag(s, "SetUp", "1");
			tag(s, "FEN", position.fen);
		}
		s.append('\n');
		StringBuilder line = new StringBuilder();
		// The loop runs one step past the last move so the result is the final word. A game
		// starting with black to move numbers its first move "n...": startPly 1 gives "1... e5",
		// then "2. Nf3".
		for (int i = position.startPly; i <= position.endPly; i++) {
			String word = i == position.endPly ? result : position.getMoveSan(i);
			if (i < position.endPly && (i % 2 == 0 || i == position.startPly))
				word = (i / 2 + 1) + (i % 2 == 0 ? ". " : "... ") + word;
			// A word starts a new line when line, space and word would exceed 80 characters; a
			// longer word still goes alone on its own line.
			if (line.length() > 0 && line.length() + word.length() >= 80) {
				s.append(line).append('\n');
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		return s.append(line).append('\n').toString();
	}

	static void tag(StringBuilder s, String name, String value) {
		s.append('[').append(name).append(" \"").append(value == null ? "?" : value.replace("\\", "\\\\").replace("\"", "\\\""))
				.append("\"]\n");
	}
}
