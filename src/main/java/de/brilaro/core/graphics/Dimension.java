package de.brilaro.core.graphics;

/**
 * The width and height of an image.
 */
public class Dimension {

	private final int mWidth;
	private final int mHeight;

	public Dimension(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * How many times wider the other dimension is than this one.
	 */
	public float getScaleWidth(Dimension other) {
		// For example, this 200 wide and other 100 wide gives 0.5. A width of 0 here gives
		// infinity or NaN.
		return (float) other.mWidth / mWidth;
	}

	/**
	 * How many times higher the other dimension is than this one.
	 */
	public float getScaleHeight(Dimension other) {
		return (float) other.mHeight / mHeight;
	}

	public Dimension scale(ScaleOptions options) {
		return calculateSize(this, options);
	}

	/**
	 * The size of an image of the given size after scaling it as the options say; the modes are
	 * described at {@link ScaleOptions}. Sizes are rounded down.
	 */
	public static Dimension calculateSize(Dimension in, ScaleOptions options) {
		int w = in.mWidth;
		int h = in.mHeight;
		double x = options.getX();
		double y = options.getY();
		double scale;
		switch (options.getScaleMode()) {
		case -1:
			return new Dimension(w, h);
		case 0:
			// The smaller factor keeps both sides inside. 4000x3000 into 1000x1000 gives 0.25, so
			// 750x750.
			scale = Math.min(x / w, y / h);
			break;
		case 1:
			if (!options.isEnlargementAllowed() && (y > w || x > h)) {
				return new Dimension(w, h);
			}
			// The width comes from y and the height from x, with no regard to aspect ratio.
			return new Dimension((int) y, (int) x);
		case 2:
			scale = x / Math.max(w, h);
			break;
		case 3:
			scale = x / Math.min(w, h);
			break;
		case 4:
			// This is sqrt(x / (w*h)). 4000x3000 with x 3000000 gives 0.5, so 2000x1500.
			scale = 1 / Math.sqrt((double) w * h / x);
			break;
		case 5:
			scale = Math.min(x / w, x / h);
			break;
		case 6:
			// The long side is matched to the long bound and the short side to the short one.
			// 3000x4000 into 1000x800 gives min(0.25, 0.267) = 0.25, so 750x1000.
			scale = Math.min(Math.max(x, y) / Math.max(w, h), Math.min(x, y) / Math.min(w, h));
			break;
		case 7:
			// Like mode 4, with x in bytes at 4 per pixel. x 12000000 on 4000x3000 gives 0.5.
			scale = 1 / Math.sqrt((double) w * h * 4 / x);
			break;
		case 8:
			// The larger factor covers both bounds; one side overshoots and is left for cropping.
			scale = Math.max(x / w, y / h);
			break;
		default:
			throw new IllegalArgumentException("unknown scale mode " + options.getScaleMode());
		}
		if (!options.isEnlargementAllowed()) {
			// This caps every computed mode at 1; modes -1 and 1 return before reaching it.
			scale = Math.min(scale, 1);
		}
		// The sizes are truncated, e.g. 333.9 becomes 333.
		return new Dimension((int) (w * scale), (int) (h * scale));
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
}
