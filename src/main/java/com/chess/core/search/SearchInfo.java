package com.chess.core.search;

/** Progress of a search, from the side to move's view. */
public class SearchInfo {
	/** Centipawns. */
	public int score;
	/** Principal variation as space-separated UCI moves. */
	public String pv;
	/** Moves to mate, below 0 when the side to move is mated; 0 for no mate. */
	int mate;

	public boolean isMate() {
		return mate != 0;
	}

	public int mateIn() {
		return mate;
	}
}
