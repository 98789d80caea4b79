/*
 * Builds a pyramid of successively halved bitmaps and, separately, picks which level of such a
 * pyramid suits a wanted size. getLoD repeats createPyramid's halving arithmetic, so the level
 * number and size it returns match a built level, but it carries no bitmap.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class BitmapPyramidBuilder {

	/**
	 * Halving stops once either side would be this value or less.
	 */
	private int mMinRes = 4;
	private boolean mFilter = true;

	public List<BitmapLoD> createPyramid(Bitmap orig) {
		List<BitmapLoD> res = new ArrayList<BitmapLoD>();
		int totalSize = DMABitmapFactory.getSize(orig);
		res.add(new BitmapLoD(orig, 0, orig.getWidth(), orig.getHeight()));
		int w = orig.getWidth() / 2;
		int h = orig.getHeight() / 2;
		int lod = 1;
		Bitmap last = orig;
		while (w > mMinRes && h > mMinRes) {
			// Each level is scaled from the previous one, not from the source; for 100x40 the
			// levels are 100x40, 50x20, 25x10 and 12x5, since 6x2 is too small.
			Bitmap bmp = Bitmap.createScaledBitmap(last, w, h, mFilter);
			res.add(new BitmapLoD(bmp, lod, w, h));
			w /= 2;
			h /= 2;
			totalSize+=DMABitmapFactory.getSize(bmp);
			last = bmp;
			lod++;
		}
		Log.d(getClass(),"Pyramid is taking ",totalSize+" bytes for ",res.size()+" steps");
		return res;
	}

	public BitmapLoD getLoD(int origWidth, int origHeight, int neededWidth,
			int neededHeight) {
		return getLoD(origWidth, origHeight, neededWidth, neededHeight, -1, -1);
	}

	public BitmapLoD getLoD(int origWidth, int origHeight, int neededWidth,
			int neededHeight, int maxWidth, int maxHeight) {
		// Both limits must be -1 (no maximum) or neither.
		if (((maxWidth == -1) || (maxHeight == -1)) && maxWidth != maxHeight) {
			throw new IllegalArgumentException(
					"you cannot either set maxwidth or maxheight to -1");
		}

		final boolean maxLimit = maxWidth != -1;
		int w = origWidth;
		int h = origHeight;
		int lw = w;
		int lh = h;
		int lod = 0;

		while (w > mMinRes && h > mMinRes) {
			boolean limit;
			if (maxLimit) {
				// Keep descending while this level still covers the need, or while the previous
				// level is at least the maximum on one side.
				if ((neededWidth <= w) && (neededHeight <= h)
						|| (maxWidth <= lw) || (maxHeight <= lh)) {
					limit = false;
				} else {
					limit = true;
				}
			} else {
				if ((neededWidth <= w) && (neededHeight <= h)) {
					limit = false;
				} else {
					limit = true;
				}
			}

			// Return the level above, the smallest that still covered the need; e.g. 800x600
			// needing 300x200 gives level 1, 400x300.
			if (limit) {
				int nlod = Math.max(0, lod - 1);
				BitmapLoD d = new BitmapLoD(null, nlod, lw, lh);
				return d;
			}
			lw = w;
			lh = h;
			w /= 2;
			h /= 2;
			lod++;
		}
		// Reached when the size drops to mMinRes or below before the need is met; the last level
		// createPyramid builds is returned, which lw and lh describe.
		BitmapLoD d = new BitmapLoD(null, Math.max(0, lod - 1), lw, lh);
		return d;
	}

	public static class BitmapLoD {
		public Bitmap bmp;
		public int lod;
		public int width;
		public int height;

		public BitmapLoD(Bitmap bmp, int lod, int width, int height) {
			super();
			this.bmp = bmp;
			this.lod = lod;
			this.width = width;
			this.height = height;
		}
	}
}
