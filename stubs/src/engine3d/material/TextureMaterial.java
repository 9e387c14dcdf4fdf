package engine3d.material;

import engine3d.Color;
import engine3d.Texture;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a texture with no tint until its colour is set. */
public class TextureMaterial extends Material {
	public TextureMaterial(Texture texture) {
		super(texture, new Color(0, 0, 0, 0));
	}
}
