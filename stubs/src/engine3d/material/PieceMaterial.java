package engine3d.material;

import engine3d.Color;
import engine3d.Texture;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a piece's texture, colour and reflections (the stand-in does not shade). */
public class PieceMaterial extends Material {
	public final Color specular, reflection;

	public PieceMaterial(Texture texture, Color color, Color specular, Color reflection) {
		super(texture, color);
		this.specular = specular;
		this.reflection = reflection;
	}
}
