package com.chess.engine.pgn;

/** A node of a game's movetext: a comment, NAG or variation as written; MoveNode is a move. */
public class GameNode {
	public final String text;

	public GameNode(String text) {
		this.text = text;
	}
}
