package engine3d;

/** Stand-in for the 3D engine (a renderer is not rebuilt): the constants and conversions the app uses. */
public class MathUtil {
	public static final float PI = (float) Math.PI;

	/** A pixel of a 512-pixel texture as a texture coordinate, 0..1. */
	public static float toUv(int px) {
		return px / 512f;
	}
}
