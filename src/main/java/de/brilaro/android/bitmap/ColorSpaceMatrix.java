package de.brilaro.android.bitmap;

/**
 * A 4x5 colour matrix, rows R, G, B, A, each with the weights of R, G, B, A and an offset, as
 * Android's ColorMatrix lays it out.
 */
public class ColorSpaceMatrix {
	private final float[] mMatrix = new float[20];

	public void identity() {
		java.util.Arrays.fill(mMatrix, 0);
		// Indices 0, 6, 12 and 18 are the diagonal in the row * 5 + col layout.
		mMatrix[0] = mMatrix[6] = mMatrix[12] = mMatrix[18] = 1;
	}

	/**
	 * Rotates the hue by the given degrees while keeping the luminance.
	 */
	public void setHue(float degrees) {
		double rad = Math.toRadians(degrees);
		float c = (float) Math.cos(rad);
		float s = (float) Math.sin(rad);
		// At 0 degrees, with cos 1 and sin 0, the hue rows below reduce to the identity.
		final float lr = 0.213f, lg = 0.715f, lb = 0.072f;
		float[] hue = {
				lr + c * (1 - lr) + s * (-lr), lg + c * (-lg) + s * (-lg), lb + c * (-lb) + s * (1 - lb), 0, 0,
				lr + c * (-lr) + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * (-lb) + s * -0.283f, 0, 0,
				lr + c * (-lr) + s * (-(1 - lr)), lg + c * (-lg) + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
				0, 0, 0, 1, 0 };
		float[] result = new float[20];
		// Multiplies hue by the current matrix, so the rotation acts after what the matrix already
		// does; the offset column starts from hue's own offset, here 0.
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 5; col++) {
				float v = col == 4 ? hue[row * 5 + 4] : 0;
				for (int k = 0; k < 4; k++) {
					v += hue[row * 5 + k] * mMatrix[k * 5 + col];
				}
				result[row * 5 + col] = v;
			}
		}
		// Written back only after the loop, since mMatrix is still read while result is built.
		System.arraycopy(result, 0, mMatrix, 0, 20);
	}

	/**
	 * The live array, not a copy; changing it changes this matrix.
	 */
	public float[] getMatrix() {
		return mMatrix;
	}
}
