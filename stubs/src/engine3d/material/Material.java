package engine3d.material;

import engine3d.Color;
import engine3d.Texture;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a texture and a colour, which tints it when translucent. */
public class Material {
	public final Texture texture;
	public final Color color;

	public Material(Texture texture, Color color) {
		this.texture = texture;
		this.color = color;
	}
}
