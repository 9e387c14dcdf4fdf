package com.chess.core.search;

/** Receives what a Searcher finds, on its thread. */
public interface SearchListener {
	/** After each finished iteration. */
	void onInfo(SearchInfo info);

	/** The move chosen, from the book or by the search; not called for a stopped or infinite search. */
	void onBestMove(int move);
}
