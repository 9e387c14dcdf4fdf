package com.chess.core;

import com.chess.core.book.BookReader;

/** Settings of the built-in searcher. */
public class SearchOptions {
	/** Depth searched when the limits give no move time. */
	public int depth = 6;
	/** Opening book, or null. */
	public BookReader book;
	/** Plays at about elo once update() has run. */
	public boolean limitStrength;
	public int elo = 2100;
	/** Set by update(): the deepest iteration, and the evaluation noise in centipawns. */
	public int maxDepth = 99, noise;

	public void update() {
		maxDepth = limitStrength ? Math.max(1, Math.min(99, (elo - 700) / 120)) : 99;
		noise = limitStrength ? Math.max(0, (2400 - elo) / 6) : 0;
	}
}
