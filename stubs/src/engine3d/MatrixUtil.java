package engine3d;

import android.opengl.Matrix;

/**
 * Stand-in for the 3D engine (a renderer is not rebuilt): 4x4 matrices in OpenGL's column-major layout, computed by android.opengl.Matrix.
 * multiply(a, b, out) is the transform that applies a first and then b.
 */
public class MatrixUtil {
	public static void copy(float[] from, float[] to) {
		System.arraycopy(from, 0, to, 0, 16);
	}

	public static void multiply(float[] a, float[] b, float[] out) {
		Matrix.multiplyMM(out, 0, b, 0, a, 0);
	}

	/** Returns false, and leaves out as it was, when m cannot be inverted. */
	public static boolean invert(float[] m, float[] out) {
		return Matrix.invertM(out, 0, m, 0);
	}

	/** out = m applied to the 4-component vector in. */
	public static void transform(float[] m, float[] in, float[] out) {
		Matrix.multiplyMV(out, 0, m, 0, in, 0);
	}
}
