package com.chess.engine.game;

import com.chess.engine.pgn.GameNode;

import java.util.ArrayList;
import java.util.List;

/** The main line of a game: its moves and, between them, comments, NAGs and variations. */
public class MoveList {
	public final List<GameNode> nodes = new ArrayList<>();

	public GameNode nodeAt(int index) {
		return nodes.get(index);
	}
}
