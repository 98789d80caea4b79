package de.brilaro.lib.graphics;

import java.io.Serializable;

/**
 * contains optione to get a scaled bitmap image
 */
public class BitmapScaleOptions implements Serializable,Cloneable{
	/**
	 * No scale, use original
	 */
	public static final int SCALE_NONE = -1;
	/**
	 * put the image inside, that x and y are used as limits, be not limited, use NONE instead
	 */
	public static final int SCALE_FIT_INSIDE = 0;
	/**
	 * produces the exact size, no process of keeping constant aspect ratio is processed, interpreted x and y as width and height, be not limited, use NONE instead.
	 */
	public static final int SCALE_STRETCH = 1;
	/**
	 * long edge to fit into, be not limited, use NONE instead.
	 */
	public static final int SCALE_LONG_EDGE = 2;
	/**
	 * short edge to fit into, be not limited, use NONE instead.
	 */
	public static final int SCALE_SHORT_EDGE = 3;
	/**
	 * use the given pixels, reflected via the given pixels.
	 */
	public static final int SCALE_PIXEL = 4;
	/**
	 * allowing quadratic scaling up to x.
	 */
	public static final int SCALE_MAXQUADRATIC=5;
	
	/**
	 * put the image inside, that x and y are used as limits, rotation is allowed, be not limited, use NONE instead
	 */
	public static final int SCALE_FIT_INSIDE_ROTATE = 6;
	/**
	 * x is a byte budget computed at 4 bytes per pixel; see BitmapSize.calculateSize.
	 */
	public static final int SCALE_BYTES_8888=7;
	/**
	 * Define constraints but set enlargement allowed to false to disallow using original size or larger
	 */
	public int scaleMode = 0;
	/**
	 * false is rejected by BitmapSize.calculateSize with a RuntimeException.
	 */
	public boolean enlargementAllowed = true;
	public int x;
	public int y;
	
	public BitmapScaleOptions() {


	}

	public BitmapScaleOptions(int scaleMode, int x, int y) {
		this.scaleMode = scaleMode;
		this.x = x;
		this.y = y;
	}

	public BitmapScaleOptions(int scaleMode, boolean enlargementAllowed,
			int x, int y) {
		this.scaleMode = scaleMode;
		this.enlargementAllowed = enlargementAllowed;
		this.x = x;
		this.y = y;
	}
	
	@Override
	public BitmapScaleOptions clone() {
		// All fields are primitives, so this copy shares no state with the original.
		return new BitmapScaleOptions(scaleMode, enlargementAllowed, x, y);
	}

}
