package engine3d;

/** Stand-in for the 3D engine (a renderer is not rebuilt): what a GameSurfaceView shows. update() runs every frame and tells whether to redraw. */
public interface Renderable {
	void draw(SceneRenderer renderer);

	boolean update();
}
