package com.telbeza.chess.fics.connection;

/**
 * Both callbacks run on the connection's reader thread, not the caller's.
 */
public interface ChessConnectionListener {
	void onLine(String line);
	void onDisconnected();
}
