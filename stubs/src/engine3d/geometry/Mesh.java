package engine3d.geometry;

import engine3d.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt): a mesh as a list of quads, each four corners in strip order (top left,
 * top right, bottom left, bottom right).
 */
public class Mesh {
	public final List<Vector3[]> quads = new ArrayList<Vector3[]>();

	public Mesh() {
	}

	/** A solid block standing on z = 0: halfWidth to each side of the origin, height tall. */
	public Mesh(float halfWidth, float height) {
		float[] xs = { -halfWidth, halfWidth, halfWidth, -halfWidth };
		float[] ys = { -halfWidth, -halfWidth, halfWidth, halfWidth };
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			addQuad(new Vector3(xs[i], ys[i], height), new Vector3(xs[j], ys[j], height),
					new Vector3(xs[i], ys[i], 0), new Vector3(xs[j], ys[j], 0));
		}
		addQuad(new Vector3(-halfWidth, halfWidth, height), new Vector3(halfWidth, halfWidth, height),
				new Vector3(-halfWidth, -halfWidth, height), new Vector3(halfWidth, -halfWidth, height));
	}

	public void addQuad(Vector3 a, Vector3 b, Vector3 c, Vector3 d) {
		quads.add(new Vector3[] { a, b, c, d });
	}
}
