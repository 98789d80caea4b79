package de.brilaro.core.graphics;

/**
 * How an image is to be sized, e.g. when it is decoded; {@link Dimension#scale(ScaleOptions)} does
 * the arithmetic. The mode numbers: -1 none, 0 fit inside x by y, 1 stretch to exactly y by x, 2
 * long edge to x, 3 short edge to x, 4 about x pixels, 5 fit inside an x by x square, 6 fit inside
 * x by y in either orientation, 7 about x bytes at 4 bytes per pixel, 8 crop inside (cover x by y).
 * Without enlargement allowed, no mode makes the image larger than it is.
 */
public class ScaleOptions {

	public enum Scale {
		/**
		 * Only the crop mode has a named constant; the other modes are passed as bare numbers.
		 */
		SCALE_CROP_INSIDE(8);

		final int mode;

		Scale(int mode) {
			this.mode = mode;
		}
	}

	private final int mScaleMode;
	private final boolean mEnlargementAllowed;
	private final double mX;
	private final double mY;

	public ScaleOptions(int scaleMode, double x, double y) {
		// This constructor always allows enlargement.
		this(scaleMode, true, x, y);
	}

	public ScaleOptions(int scaleMode, boolean enlargementAllowed, double x, double y) {
		mScaleMode = scaleMode;
		mEnlargementAllowed = enlargementAllowed;
		mX = x;
		mY = y;
	}

	/**
	 * @param reserved
	 *            not used; callers pass 0
	 */
	public ScaleOptions(Scale scale, double x, double y, boolean enlargementAllowed, int reserved) {
		this(scale.mode, enlargementAllowed, x, y);
	}

	public static ScaleOptions none() {
		// Mode -1 keeps the size as it is, so x and y are never read.
		return new ScaleOptions(-1, 0, 0);
	}

	public int getScaleMode() {
		return mScaleMode;
	}

	public boolean isEnlargementAllowed() {
		return mEnlargementAllowed;
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}
}
