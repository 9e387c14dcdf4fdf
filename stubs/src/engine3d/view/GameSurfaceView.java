package engine3d.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;

import engine3d.Renderable;
import engine3d.SceneRenderer;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt): in place of the engine's GL surface, a plain View. Between onResume() and
 * onPause() it runs the screen's frames on the UI thread, about 60 a second: update(), then
 * render without a canvas to fit the camera to the view, and a redraw when something changed.
 */
public class GameSurfaceView extends View implements Runnable {
	final SceneRenderer renderer = new SceneRenderer();
	Renderable screen;
	boolean running;

	public GameSurfaceView(Activity activity) {
		super(activity);
	}

	public void setScreenController(Renderable screen) {
		this.screen = screen;
	}

	public SceneRenderer getRenderer3d() {
		return renderer;
	}

	public void onResume() {
		running = true;
		removeCallbacks(this);
		post(this);
	}

	public void onPause() {
		running = false;
		removeCallbacks(this);
	}

	@Override
	public void run() {
		if (screen.update())
			invalidate();
		screen.draw(renderer);
		if (running)
			postDelayed(this, 16);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		renderer.width = width;
		renderer.height = height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		renderer.canvas = canvas;
		screen.draw(renderer);
		renderer.canvas = null;
	}
}
