package com.chess.engine.pgn;

/** A move of the main line. */
public class MoveNode extends GameNode {
	/** The move in SAN. */
	public final String move;

	/** number: the move number written before it ("12." or "12..."), suffix: its annotation ("!?"); either may be null. */
	public MoveNode(String number, String move, String suffix) {
		super((number == null ? "" : number) + move + (suffix == null ? "" : suffix));
		this.move = move;
	}
}
