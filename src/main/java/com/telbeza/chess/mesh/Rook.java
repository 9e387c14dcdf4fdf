package com.telbeza.chess.mesh;

import engine3d.geometry.Mesh;

/** Placeholder for the missing rook model: one plain block, 6 units wide and 6 tall. */
public class Rook extends Mesh {
	public Rook() {
		super(3f, 6f);
	}
}
