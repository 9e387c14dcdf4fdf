package engine3d;

/** Stand-in for the 3D engine (a renderer is not rebuilt): a colour kept as one ARGB value. */
public class Color {
	public int argb;

	public Color(int r, int g, int b, int a) {
		argb = a << 24 | r << 16 | g << 8 | b;
	}

	/** Sets the colour from 0xAARRGGBB; a translucent colour tints what it is laid over. */
	public void setHex(int argb) {
		this.argb = argb;
	}
}
