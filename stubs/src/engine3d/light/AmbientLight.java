package engine3d.light;

import engine3d.Color;

/** Stand-in for the 3D engine (a renderer is not rebuilt): light from all sides. */
public class AmbientLight extends Light {
	public AmbientLight(Color color) {
		super(color);
	}
}
