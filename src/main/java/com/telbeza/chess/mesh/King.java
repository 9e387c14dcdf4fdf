package com.telbeza.chess.mesh;

import engine3d.geometry.Mesh;

/** Placeholder for the missing king model: one plain block, 6 units wide and 9 tall. */
public class King extends Mesh {
	public King() {
		super(3f, 9f);
	}
}
