package com.telbeza.chess.mesh;

import engine3d.geometry.Mesh;

/** Placeholder for the missing queen model: one plain block, 6 units wide and 8 tall. */
public class Queen extends Mesh {
	public Queen() {
		super(3f, 8f);
	}
}
