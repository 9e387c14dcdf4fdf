package com.prireto.core.init;

import com.chess.core.ChessPosition;
import com.chess.core.book.BookReader;

/** Warms the chess core off the UI thread: its attack tables and keys, and the opening book. */
public final class Preloader {
	public static void preload() {
		new ChessPosition().generateLegalMoves(new int[256]);
		new BookReader("/book_small.bin");
	}
}
