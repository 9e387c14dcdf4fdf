package engine3d.light;

import engine3d.Color;
import engine3d.Vector3;

/** Stand-in for the 3D engine (a renderer is not rebuilt): light from one direction. */
public class DirectionalLight extends Light {
	public final Vector3 direction;

	public DirectionalLight(Vector3 direction, Color color) {
		super(color);
		this.direction = direction;
	}
}
