package de.brilaro.android.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Collecion of useful techniques on how to render a bitmap on partial areas on a
 * canvas
 * 
 */
public class Tileable {
	/**
	 * Source Rect horizontal
	 */
	private static Rect mSrcH = new Rect();

	/**
	 * Source Rect vertical
	 */
	private static Rect mSrcV = new Rect();

	/**
	 * Destination Rect
	 */
	private static Rect mDst = new Rect();

	/**
	 * Stretches a bitmap both, horizontally and vertically so that it is
	 * displayed in the given destination area
	 * 
	 * 
	 * @param image
	 * @param canvas
	 * @param destLeftPx
	 * @param destTopPx
	 * @param destRightPx
	 * @param destBottomPx
	 * @param paint
	 */
	public static void stretchHorStretchVer(Bitmap image, Canvas canvas, int destLeftPx, int destTopPx,
			int destRightPx, int destBottomPx, Paint paint) {

		// The whole bitmap is the source, so the image is scaled on both axes to fill the
		// destination; the static rects are shared by all methods, so these calls must stay on one
		// thread.
		mSrcH.set(0, 0, image.getWidth(), image.getHeight());
		mDst.set(destLeftPx, destTopPx, destRightPx, destBottomPx);

		canvas.drawBitmap(image, mSrcH, mDst, paint);
	}

	/**
	 * Tiles a bitmap both, horizontally and vertically so that it is displayed
	 * without any transformation in the given destination area, but it may
	 * exceed the given bounds and may be drawn outside of the given destination
	 * area
	 * 
	 * 
	 * @param image
	 * @param canvas
	 * @param destLeftPx
	 * @param destTopPx
	 * @param destRightPx
	 * @param destBottomPx
	 * @param paint
	 */
	public static void tileHorVerSloppy(Bitmap image, Canvas canvas, int destLeftPx, int destTopPx, int destRightPx,
			int destBottomPx, Paint paint) {
		// A zero width or height would make the loop step zero and never end; the caller must pass
		// a non-empty bitmap.
		int w = image.getWidth();
		int h = image.getHeight();

		int x, y;
		// TODO speed up by using null canvas to obtain rect only and invoke drawCommand only on visible parts?
		for (x = destLeftPx; x < destRightPx; x += w) {
			// Every tile starting inside the area is drawn whole, so the last column and row can
			// spill past right and bottom by up to one tile less one pixel.
			for (y = destTopPx; y < destBottomPx; y += h) {
				canvas.drawBitmap(image, x, y, paint);
			}
		}
	}

	/**
	 * Tiles a bitmap both, horizontally and vertically so that it is displayed
	 * without any transformation in the given destination area, but the
	 * rendered image exactly covers the given destination area, thus it will
	 * never exceed the given bounds and will never be drawn outside of the
	 * given destination area
	 * 
	 * 
	 * @param image
	 * @param canvas
	 * @param destLeftPx
	 * @param destTopPx
	 * @param destRightPx
	 * @param destBottomPx
	 * @param paint
	 */
	public static void tileHorVerExactly(Bitmap image, Canvas canvas, int destLeftPx, int destTopPx, int destRightPx,
			int destBottomPx, Paint paint) {
		int w = image.getWidth();
		int h = image.getHeight();

		// Leftover strip that does not fit a whole tile, e.g. area 250 wide with tile 100 gives
		// restW 50 and full tiles ending at 200. A zero tile size divides by zero.
		int restW = (destRightPx - destLeftPx) % w;
		int restH = (destBottomPx - destTopPx) % h;

		int x, y;
		int right = destRightPx - restW;
		int bottom = destBottomPx - restH;

		// Source cut to the left restW columns, used for the partial right column.
		mSrcH.set(0, 0, restW, h);
		// Source cut to the top restH rows, used for the partial bottom row.
		mSrcV.set(0, 0, w, restH);

		mDst.set(0, 0, restW, restH);

		// Full tiles only; after the loop x is the first column past the last full tile, which the
		// partial right column reuses.
		for (x = destLeftPx; x < right; x += w) {
			for (y = destTopPx; y < bottom; y += h) {
				canvas.drawBitmap(image, x, y, paint);
			}
		}

		// The partial column keeps its size while offsetTo moves it, so it is set once here with
		// width restW and full height h.
		mDst.set(x, destTopPx, x + restW, destTopPx + h);

		// After this loop y is the first row past the last full tile, which the partial bottom row
		// reuses.
		for (y = destTopPx; y < bottom; y += h) {
			mDst.offsetTo(x, y);
			canvas.drawBitmap(image, mSrcH, mDst, paint);
		}

		// The bottom strip covers only full-width columns; the corner cell of size restW by restH
		// is drawn separately afterwards.
		mDst.set(destLeftPx, y, destLeftPx + w, y + restH);
		for (x = destLeftPx; x < right; x += w) {
			mDst.offsetTo(x, y);
			canvas.drawBitmap(image, mSrcV, mDst, paint);
		}

		mSrcH.set(0, 0, restW, restH);
		mDst.set(x, y, x + restW, y + restH);
		canvas.drawBitmap(image, mSrcH, mDst, paint);
	}

	/**
	 * Tiles a bitmap horizontally to reach the minimum required width and
	 * stretches it vertically to the height of the given destination area. This
	 * is sloppy means that the last image is drawn completely and may exceed
	 * the right bound of the given destination area
	 * 
	 * 
	 * @param image
	 * @param canvas
	 * @param destLeftPx
	 * @param destTopPx
	 * @param destRightPx
	 * @param destBottomPx
	 * @param paint
	 */
	public static void tileHorSloppyStretchVer(Bitmap image, Canvas canvas, int destLeftPx, int destTopPx,
			int destRightPx, int destBottomPx, Paint paint) {
		int w = image.getWidth();
		int h = image.getHeight();

		int x;
		// Sloppy version: the width is not shortened by a remainder, so the last tile is drawn
		// whole.
		int right = destRightPx;

		mSrcH.set(0, 0, w, h);

		// Each tile keeps the image width but is stretched to the full destination height.
		mDst.set(0, 0, w, destBottomPx - destTopPx);

		for (x = destLeftPx; x < right; x += w) {

			mDst.offsetTo(x, destTopPx);
			canvas.drawBitmap(image, mSrcH, mDst, paint);
		}

	}

	/**
	 * Stretches a bitmap horizontally to reach the minimum required width and
	 * tiles vertically the required space. This is sloppy means that the last
	 * image is drawn completely and may exceed the bottom bound of the given
	 * destination area
	 * 
	 * 
	 * @param image
	 * @param canvas
	 * @param destLeftPx
	 * @param destTopPx
	 * @param destRightPx
	 * @param destBottomPx
	 * @param paint
	 */
	public static void stretchHorTileVerSloppy(Bitmap image, Canvas canvas, int destLeftPx, int destTopPx,
			int destRightPx, int destBottomPx, Paint paint) {
		int h = image.getHeight();

		int y;
		int bottom = destBottomPx;

		mSrcH.set(0, 0, image.getWidth(), h);

		// Each tile is stretched to the full destination width but keeps the image height.
		mDst.set(0, 0, destRightPx - destLeftPx, h);

		for (y = destTopPx; y < bottom; y += h) {

			mDst.offsetTo(destLeftPx, y);
			canvas.drawBitmap(image, mSrcH, mDst, paint);
		}

	}

	/**
	 * Stretches a bitmap horizontally to reach the minimum required width and
	 * tiles vertically the required space. It will never be drawn outside of
	 * the given destination area and will fill the corresponding area.
	 * 
	 * 
	 * @param image
	 * @param canvas
	 * @param destLeftPx
	 * @param destTopPx
	 * @param destRightPx
	 * @param destBottomPx
	 * @param paint
	 */
	public static void stretchHorTileVerExactly(Bitmap image, Canvas canvas, int destLeftPx, int destTopPx,
			int destRightPx, int destBottomPx, Paint paint) {
		int h = image.getHeight();

		// Remainder height for the final cut tile, e.g. area 130 high with tile 50 gives restH 30
		// and full tiles ending at 100.
		int restH = (destBottomPx - destTopPx) % h;
		int y;
		int bottom = destBottomPx - restH;

		mSrcH.set(0, 0, image.getWidth(), h);

		mDst.set(0, 0, destRightPx - destLeftPx, h);

		for (y = destTopPx; y < bottom; y += h) {

			mDst.offsetTo(destLeftPx, y);
			canvas.drawBitmap(image, mSrcH, mDst, paint);
		}

		// Top restH rows of the image are drawn unscaled into the remaining strip.
		mSrcH.set(0, 0, image.getWidth(), restH);

		// Spans the destination left and right like the stretched tiles; y is where the full-tile loop
		// stopped. With restH 0 this draws an empty rect.
		mDst.set(destLeftPx, y, destRightPx, y + restH);
		canvas.drawBitmap(image, mSrcH, mDst, paint);
	}

	/**
	 * Stretches a bitmap vertically to reach the minimum required height and
	 * tiles horizontally the required space. It will never be drawn outside of
	 * the given destination area and will fill the corresponding area.
	 * 
	 * 
	 * @param image
	 * @param canvas
	 * @param destLeftPx
	 * @param destTopPx
	 * @param destRightPx
	 * @param destBottomPx
	 * @param paint
	 */
	public static void tileHorExactlyStretchVer(Bitmap image, Canvas canvas, int destLeftPx, int destTopPx,
			int destRightPx, int destBottomPx, Paint paint) {

		int w = image.getWidth();
		// Remainder width for the last cut tile, e.g. area 250 wide with tile 100 gives restW 50.
		int restW = (destRightPx - destLeftPx) % w;
		int x;
		int right = destRightPx - restW;

		mSrcH.set(0, 0, w, image.getHeight());

		mDst.set(0, 0, w, destBottomPx - destTopPx);

		for (x = destLeftPx; x < right; x += w) {

			mDst.offsetTo(x, destTopPx);
			canvas.drawBitmap(image, mSrcH, mDst, paint);
		}

		// Left restW columns of the image, drawn unscaled in width but stretched to full height.
		mSrcH.set(0, 0, restW, image.getHeight());

		// x is where the full-tile loop stopped; top and bottom span the destination like the stretched tiles.
		mDst.set(x, destTopPx, x + restW, destBottomPx);
		canvas.drawBitmap(image, mSrcH, mDst, paint);
	}

}
