/*
 * Turns one game's PGN text into a PgnGame in a single left-to-right pass. parsePgn cuts the text
 * into tokens and hands tag lines to tag, which stores the names it knows. With moves asked for,
 * it turns each other token into a node of the main line. A move number standing alone is held
 * until the next move takes it.
 */
package com.chess.engine.pgn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads one game of PGN text. It never throws: what cannot be read is left out. */
public final class PgnParser {
	static final Pattern TAG = Pattern.compile("\\[\\s*(\\w+)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"");
	static final Pattern MOVE = Pattern.compile(
			"(\\d+\\.+)?((?:[KQRBN]?[a-h]?[1-8]?[-x:]?[a-h][1-8](?:=?[QRBNK])?|[O0]-[O0](?:-[O0])?)[+#]?)([!?]+)?");

	public static PgnGame parse(String text) {
		return parsePgn(text, true);
	}

	/**
	 * The tags and, with withMoves, the main line. Comments, NAGs and variations become GameNodes
	 * between the MoveNodes; move numbers and the result are dropped.
	 */
	public static PgnGame parsePgn(String text, boolean withMoves) {
		PgnGame g = new PgnGame();
		// Null text reads as empty and gives a game with only the defaults.
		int i = 0, n = text == null ? 0 : text.length();
		String number = null;
		while (i < n) {
			char c = text.charAt(i);
			int e = i + 1;
			if (c == '[' || c == ';' || c == '%') {
				e = text.indexOf('\n', i);
				if (e < 0) e = n;
				Matcher m = TAG.matcher(text.substring(i, e));
				if (c == '[' && m.lookingAt()) tag(g, m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
			} else if (c == '{') {
				// An unclosed brace makes the comment run to the end of the text.
				e = text.indexOf('}', i) + 1;
				if (e == 0) e = n;
			} else if (c == '(') {
				// Counts nesting so a variation ends at its own closing parenthesis, e.g. "(1.d4
				// (1.c4) 1...d5)" is one token; an unbalanced one runs to the end.
				for (int depth = 1; e < n && depth > 0; e++)
					depth += text.charAt(e) == '(' ? 1 : text.charAt(e) == ')' ? -1 : 0;
			} else if (!Character.isWhitespace(c)) {
				while (e < n && !Character.isWhitespace(text.charAt(e)) && "{}();[".indexOf(text.charAt(e)) < 0) e++;
			}
			String t = text.substring(i, e);
			i = e;
			Matcher m = MOVE.matcher(t);
			if (!withMoves || c == '[' || c == '%' || Character.isWhitespace(c)) continue;
			if ("{;($".indexOf(c) >= 0) g.moves.nodes.add(new GameNode(t));
			else if (m.matches()) {
				// E.g. "12." then "e4!?" gives number "12.", move "e4" and suffix "!?", so the
				// node text is "12.e4!?".
				g.moves.nodes.add(new MoveNode(m.group(1) != null ? m.group(1) : number, m.group(2), m.group(3)));
				number = null;
			} else if (t.matches("\\d+\\.+")) number = t;
		}
		return g;
	}

	static void tag(PgnGame g, String name, String value) {
		switch (name) {
			case "Event": g.event = value; break;
			case "Site": g.site = value; break;
			case "Date": g.date = value; break;
			case "Round": g.round = value; break;
			case "White": g.white = value; break;
			case "Black": g.black = value; break;
			case "Result": g.result = value; break;
			case "WhiteElo": g.whiteElo = number(value); break;
			case "BlackElo": g.blackElo = number(value); break;
			case "FEN": g.fen = value; break;
			case "ECO": g.eco = value; break;
		}
	}

	/**
	 * Elo values such as "?" give null instead of throwing.
	 */
	static Integer number(String value) {
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
