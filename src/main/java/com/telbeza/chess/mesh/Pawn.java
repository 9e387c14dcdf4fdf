package com.telbeza.chess.mesh;

import engine3d.geometry.Mesh;

/** Placeholder for the missing pawn model: one plain block, 4 units wide and 4 tall. */
public class Pawn extends Mesh {
	public Pawn() {
		super(2f, 4f);
	}
}
