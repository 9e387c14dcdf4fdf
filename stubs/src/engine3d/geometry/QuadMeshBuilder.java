package engine3d.geometry;

import engine3d.Vector3;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt): builds a mesh from quads. The sizes are capacity hints; the stand-in draws
 * flat colours, so texture coordinates are not kept.
 */
public class QuadMeshBuilder extends Mesh {
	public QuadMeshBuilder(int vertices, int triangles) {
	}

	public void addQuad(Vector3 a, Vector3 b, Vector3 c, Vector3 d, float u0, float v0, float u1,
			float v1) {
		addQuad(a, b, c, d);
	}
}
