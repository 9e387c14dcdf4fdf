package com.chess.engine.pgn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Splits PGN text into games as the game list counts them: each starts at a line "[Event ", text before the first is a game of its own. */
public final class PgnReader {
	/** The text of game index (from 0), or null if there are fewer games. */
	public static String read(InputStream in, int index) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder game = new StringBuilder();
		for (int n = 0; ; ) {
			String line = reader.readLine();
			if (line != null && line.startsWith("\ufeff")) line = line.substring(1);
			if (line == null || line.startsWith("[Event ")) {
				if (game.length() > 0 && n++ == index) return game.toString();
				game.setLength(0);
				if (line == null) return null;
			}
			game.append(line).append('\n');
		}
	}
}
