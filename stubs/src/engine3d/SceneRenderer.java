package engine3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import engine3d.camera.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt). render(scene) fits the camera to the
 * view (calling the scene's onUpdate on a change) and brings its matrices up to date; given a
 * canvas, it also draws each visible sprite's quads as flat shapes, farthest first, in the average
 * colour of the material's texture, with a translucent material colour laid over it.
 */
public class SceneRenderer {
	/** The average colour of each texture, by name. */
	public static class Textures extends HashMap<String, Integer> {
		public void addTexture(String name, Bitmap bitmap) {
			if (bitmap != null)
				put(name, Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0));
		}
	}

	static class Face {
		final Path path = new Path();
		float depth;
		PieceSprite sprite;
	}

	static final int GREY = 0xFF808080;
	static final int[] CORNERS = { 0, 1, 3, 2 }; // a quad's corners in drawing order
	public final Textures textures = new Textures();
	public int width, height;
	public Canvas canvas;

	public void render(Scene scene) {
		Camera camera = scene.camera;
		if (width > 0 && height > 0 && (camera.width != width || camera.height != height)) {
			camera.width = width;
			camera.height = height;
			camera.dirty = true;
			scene.onUpdate();
		}
		camera.update();
		if (canvas == null)
			return;
		float[] matrix = new float[16], out = new float[4];
		MatrixUtil.multiply(camera.viewMatrix, camera.projectionMatrix, matrix);
		List<Face> faces = new ArrayList<Face>();
		for (PieceSprite sprite : scene.nodes) {
			if (!sprite.visible)
				continue;
			for (Vector3[] quad : sprite.mesh.quads) {
				Face face = new Face();
				face.sprite = sprite;
				for (int k = 0; k < 4 && face.depth >= 0; k++) {
					MatrixUtil.transform(matrix, sprite.toWorld(quad[CORNERS[k]]), out);
					float x = (out[0] / out[3] + 1) / 2 * width, y = (1 - out[1] / out[3]) / 2 * height;
					if (k == 0)
						face.path.moveTo(x, y);
					else
						face.path.lineTo(x, y);
					// Quads are ordered by their farthest corner; one behind the camera is not drawn.
					face.depth = out[3] > 0 ? Math.max(face.depth, out[3]) : -1;
				}
				if (face.depth > 0)
					faces.add(face);
			}
		}
		Collections.sort(faces, new Comparator<Face>() {
			public int compare(Face a, Face b) {
				return Float.compare(b.depth, a.depth);
			}
		});
		Paint paint = new Paint();
		for (Face face : faces) {
			Integer colour = textures.get(face.sprite.material.texture.name);
			paint.setColor(colour != null ? colour : GREY);
			canvas.drawPath(face.path, paint);
			int tint = face.sprite.material.color.argb;
			if (tint >>> 24 != 0 && tint >>> 24 != 0xFF) {
				paint.setColor(tint);
				canvas.drawPath(face.path, paint);
			}
		}
	}
}
