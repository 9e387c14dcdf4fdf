package com.telbeza.chess.mesh;

import engine3d.geometry.Mesh;

/** Placeholder for the missing bishop model: one plain block, 5 units wide and 7 tall. */
public class Bishop extends Mesh {
	public Bishop() {
		super(2.5f, 7f);
	}
}
