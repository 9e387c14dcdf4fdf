package engine3d;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a texture named as it was added to SceneRenderer.textures. */
public class Texture {
	public final String name;

	public Texture(String name) {
		this.name = name;
	}
}
