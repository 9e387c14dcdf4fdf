package engine3d.light;

import engine3d.Color;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a light; the stand-in draws flat colours and does not shade. */
public class Light {
	public final Color color;

	public Light(Color color) {
		this.color = color;
	}
}
