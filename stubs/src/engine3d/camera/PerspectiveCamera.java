package engine3d.camera;

import android.opengl.Matrix;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a perspective camera; fieldOfView is vertical, in degrees. */
public class PerspectiveCamera extends Camera {
	public float fieldOfView = 45;
	public float nearPlane = 1;
	public float farPlane = 1000;

	@Override
	protected void updateProjection() {
		Matrix.perspectiveM(projectionMatrix, 0, fieldOfView,
				height > 0 ? (float) width / height : 1, nearPlane, farPlane);
	}
}
