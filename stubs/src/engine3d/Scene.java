package engine3d;

import engine3d.camera.Camera;
import engine3d.camera.PerspectiveCamera;
import engine3d.light.Light;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the 3D engine (a renderer is not rebuilt): the camera, lights and sprites. onUpdate() runs when the viewport changes. */
public class Scene {
	public Camera camera = new PerspectiveCamera();
	public List<PieceSprite> nodes = new ArrayList<PieceSprite>();
	public List<Light> lights = new ArrayList<Light>();

	public void add(PieceSprite sprite) {
		nodes.add(sprite);
	}

	public void add(Light light) {
		lights.add(light);
	}

	public void onUpdate() {
	}
}
