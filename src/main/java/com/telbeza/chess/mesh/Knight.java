package com.telbeza.chess.mesh;

import engine3d.geometry.Mesh;

/** Placeholder for the missing knight model: one plain block, 5 units wide and 6 tall. */
public class Knight extends Mesh {
	public Knight() {
		super(2.5f, 6f);
	}
}
