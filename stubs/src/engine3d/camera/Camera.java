package engine3d.camera;

import android.opengl.Matrix;

import engine3d.Vector3;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt): a camera at position looking at a point of the board plane, z up. update()
 * recomputes the view and projection matrices (column-major) when dirty.
 */
public abstract class Camera {
	public int width, height;
	public Vector3 position = new Vector3();
	public Vector3 target = new Vector3();
	public float[] viewMatrix = new float[16];
	public float[] projectionMatrix = new float[16];
	public boolean dirty = true;

	public void lookAt(float x, float y) {
		if (target.x != x || target.y != y) {
			target.set(x, y, 0);
			dirty = true;
		}
	}

	public void update() {
		if (!dirty)
			return;
		Matrix.setLookAtM(viewMatrix, 0, position.x, position.y, position.z, target.x, target.y,
				target.z, 0, 0, 1);
		updateProjection();
		dirty = false;
	}

	protected abstract void updateProjection();
}
