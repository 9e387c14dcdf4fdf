package engine3d;

import engine3d.geometry.Mesh;
import engine3d.material.Material;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt): a mesh placed in the scene. A mesh point (x, y, z) lands at
 * position + scale * (x * right + y * forward + z * up); the basis starts as the world axes.
 */
public class PieceSprite {
	public final Mesh mesh;
	public final Material material;
	public boolean visible = true;
	public boolean redraw = true;
	public boolean drawOnTop;
	final Vector3 position = new Vector3();
	float scale = 1;
	Vector3 forward = new Vector3(0, 1, 0), up = new Vector3(0, 0, 1), right = new Vector3(1, 0, 0);

	public PieceSprite(Mesh mesh, Material material) {
		this.mesh = mesh;
		this.material = material;
	}

	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setBasis(Vector3 forward, Vector3 up, Vector3 right) {
		this.forward = forward;
		this.up = up;
		this.right = right;
	}

	float[] toWorld(Vector3 v) {
		return new float[] { position.x + scale * (v.x * right.x + v.y * forward.x + v.z * up.x),
				position.y + scale * (v.x * right.y + v.y * forward.y + v.z * up.y),
				position.z + scale * (v.x * right.z + v.y * forward.z + v.z * up.z), 1 };
	}
}
