/*
 * Computes the target size and scale factors for scaling an image of known source size according
 * to a BitmapScaleOptions mode. Callers set inWidth and inHeight, then call calculateOutSize,
 * which fills outWidth, outHeight and the scale fields; getInSize and getOutSize turn either size
 * into a byte count for a pixel format.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;
import android.util.FloatMath;

public class BitmapSize {
	public int inWidth = -1;//width and height after loading normal
	public int inHeight = -1;
	public int outWidth = -1;
	public int outHeight = -1;
	public float outScaleX;
	public float outScaleY;

	public BitmapSize() {

	}

	public BitmapSize(int inWidth, int inHeight) {
		super();
		this.inWidth = inWidth;
		this.inHeight = inHeight;
	}

	public int getOutSize(Bitmap.Config cfg) {
		int bpp=DMABitmapFactory.getBytesPerPixel(cfg);
		return outWidth * outHeight*bpp;
	}
	
	public int getInSize(Bitmap.Config cfg) {
		int bpp=DMABitmapFactory.getBytesPerPixel(cfg);
		return inWidth * inHeight*bpp;
	}
	/**
	 * calculate the outWidth and outHeight
	 * 
	 * @param scaleMode
	 */
	public void calculateOutSize(BitmapScaleOptions scaleMode) {
		// The -1 defaults mean the source size is unset; both sides must be at least 1 before any
		// ratio is taken.
		if (inHeight < 1 || inWidth < 1) {
			throw new RuntimeException("you must provide valid in dimensions");
		}
		// Without options the output equals the input; the scale fields are left as they were.
		if (scaleMode == null) {
			outHeight = inHeight;
			outWidth = inWidth;
		} else {
			calculateSize(this, scaleMode);
		}
	}

	@Override
	public String toString() {
		return "BitmapSize [inWidth=" + inWidth + ", inHeight=" + inHeight
				+ ", outWidth=" + outWidth + ", outHeight=" + outHeight
				+ ", outScaleX=" + outScaleX + ", outScaleY=" + outScaleY + "]";
	}

	/**
	 * Calculates with respect to scaleOptions
	 * @param b
	 * @param options
	 */
	public static void calculateSize(BitmapSize b,BitmapScaleOptions options) {

		// org        out to x                         out to y
		// 240x240    480x480      scale  2,0     scale  2,0

		if (!options.enlargementAllowed) {
			throw new RuntimeException("not yet implemented");
		}
		switch (options.scaleMode) {
		case BitmapScaleOptions.SCALE_NONE:
			b.outScaleX=1;
			b.outScaleY=1;
			b.outWidth=b.inWidth;
			b.outHeight=b.inHeight;
			break;
		case BitmapScaleOptions.SCALE_PIXEL:
			int currentPixel=b.inHeight*b.inWidth;
			// Scale by the square root of the area ratio so the output has about x pixels:
			// 1000x500 with x 125000 gives ratio 4, scale 0.5, 500x250.
			b.outScaleX=b.outScaleY=1.0f/FloatMath.sqrt((float)currentPixel/(float)options.x);
			b.outWidth=(int)(b.outScaleX*b.inWidth);
			b.outHeight=(int)(b.outScaleY*b.inHeight);
			break;
		case BitmapScaleOptions.SCALE_BYTES_8888:
			// Same as SCALE_PIXEL with x read as a byte budget at 4 bytes per pixel: 1000x500 is
			// 2000000 bytes, so x 500000 gives scale 0.5.
			int currentBytes=b.inHeight*b.inWidth*4;
			b.outScaleX=b.outScaleY=1.0f/FloatMath.sqrt((float)currentBytes/(float)options.x);
			b.outWidth=(int)(b.outScaleX*b.inWidth);
			b.outHeight=(int)(b.outScaleY*b.inHeight);
			break;
		case BitmapScaleOptions.SCALE_FIT_INSIDE:
			// The smaller ratio wins so both sides fit: 800x600 into 400x400 gives min(0.5,
			// 0.667), so 400x300.
			b.outScaleX =b.outScaleY=Math.min((float) options.x / (float) b.inWidth,
					(float) options.y / (float) b.inHeight);
			b.outWidth = (int) (b.outScaleX * (float) b.inWidth);
			b.outHeight = (int) (b.outScaleY * (float) b.inHeight);
			break;
		case BitmapScaleOptions.SCALE_FIT_INSIDE_ROTATE:
			// Long edges are matched with long edges and short with short, so orientation is
			// ignored but kept in the output: 600x800 into 400x300 gives scale 0.5 and 300x400.
			int ix=Math.max(b.inHeight, b.inWidth);
			int iy=Math.min(b.inHeight, b.inWidth);
			int ox=Math.max(options.x, options.y);
			int oy=Math.min(options.x, options.y);
			b.outScaleX =b.outScaleY=Math.min((float) ox / ix,
					(float) oy / iy);
			b.outWidth = (int) (b.outScaleX * (float) b.inWidth);
			b.outHeight = (int) (b.outScaleY * (float) b.inHeight);
			break;
		case BitmapScaleOptions.SCALE_LONG_EDGE:
			int longest = Math.max(b.inHeight, b.inWidth);
			// Only x is used, as the target length of the longer side.
			b.outScaleX =b.outScaleY=(float) options.x / (float) longest;
			b.outWidth = (int) (b.outScaleX * (float) b.inWidth);
			b.outHeight = (int) (b.outScaleY * (float) b.inHeight);
			break;
		case BitmapScaleOptions.SCALE_SHORT_EDGE:
			int shortest = Math.min(b.inHeight, b.inWidth);
			// Only x is used, as the target length of the shorter side.
			b.outScaleX =b.outScaleY=(float) options.x / (float) shortest;
			b.outWidth = (int) (b.outScaleX * (float) b.inWidth);
			b.outHeight = (int) (b.outScaleY * (float) b.inHeight);
			break;
		case BitmapScaleOptions.SCALE_MAXQUADRATIC:
			// Fits inside an x by x square.
			b.outScaleX =b.outScaleY=Math.min((float) options.x / (float) b.inWidth,
					(float) options.x / (float) b.inHeight);
			b.outWidth = (int) (b.outScaleX * (float) b.inWidth);
			b.outHeight = (int) (b.outScaleY * (float) b.inHeight);
			break;
		case BitmapScaleOptions.SCALE_STRETCH:
			// x goes to outWidth and y to outHeight here.
			b.outHeight=options.y;
			b.outWidth=options.x;
			b.outScaleX=((float)b.outWidth/(float)b.inWidth);
			b.outScaleY=((float)b.outHeight/(float)b.inHeight);
			break;
			default:
				throw new RuntimeException("scaleMode is unkown "+options.scaleMode);
		}

	}
}
