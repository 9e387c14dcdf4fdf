package engine3d.camera;

/** Stand-in for the 3D engine (a renderer is not rebuilt): scratch matrices and vectors for unprojecting a screen point. */
public class MatrixBuffer {
	public float[] view = new float[16];
	public float[] projection = new float[16];
	public float[] combined = new float[16];
	public float[] inverse = new float[16];
	public float[] inVector = new float[4];
	public float[] outVector = new float[4];
}
