package de.brilaro.lib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Tileable {
    /**
     * Static scratch rects are shared by all calls, so the drawing methods are not safe to use
     * from several threads at once.
     */
    private static Rect mSrcH = new Rect();
    private static Rect mSrcV = new Rect();
    private static Rect mDst = new Rect();

    public static void stretchHorStretchVer(final Bitmap bmp, final Canvas c, final int left, final int top,
            final int right, final int bottom, final Paint paint) {
        mSrcH.set(0, 0, bmp.getWidth(), bmp.getHeight());
        mDst.set(left, top, right, bottom);
        c.drawBitmap(bmp, mSrcH, mDst, paint);
    }

    /**
     * Fields exceeding the destination-rectangle will be added nevertheless but will be clipped
     */
    public static void tileHorVerSloppy(final Bitmap bmp, final Canvas c, final int left, final int top, final int right,
            final int bottom, final Paint paint) {
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();

        // Steps by the bitmap size and lets the canvas clip the last column and row. A bitmap of
        // width or height 0 would never advance the loop.
        for (int l = left; l < right; l += w) {
            for (int t = top; t < bottom; t += h) {
                c.drawBitmap(bmp, l, t, paint);
            }
        }
    }

    /**
     * Tiles a given bitmap into the destination rect without stretching and grouping from the edges. If non-tileable fields occur they will be tiled too but without additional paint or using the outside-part of the image - so this can only be used if this is
     * wanted
     */
    public static void tileHorVerExactly(final Bitmap bmp, final Canvas c, final int left, final int top, final int right,
            final int bottom, final Paint paint) {
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();

        int l = left;
        int t = top;
        // Leftover width and height that do not fit a whole tile. For example, width 100 with w 30
        // gives rw 10 and r = right - 10.
        final int rw = (right - left) % w;
        final int rh = (bottom - top) % h;
        final int r = right - rw;
        final int b = bottom - rh;
        mSrcH.set(0, 0, rw, h);
        mSrcV.set(0, 0, w, rh);
        mDst.set(0, 0, rw, rh);
        // draw the rect as a grid
        while (l < r) {// fill the maximum of the bitmap-size possible, left over will be drawn with part of the bitmap
            t = top;

            while (t < b) {
                c.drawBitmap(bmp, l, t, paint);
                t += h;
            }
            l += w;
        }
        // remaining strip at the right edge, drawn with a part of the bitmap
        t = top;
        mDst.set(l, t, l + rw, t + h);
        // After the grid loop, l equals r, so this column starts right where the full tiles end.
        // It is drawn without the paint.
        while (t < b) {
            mDst.offsetTo(l, t);
            c.drawBitmap(bmp, mSrcH, mDst, null);
            t += h;
        }

        // remaining strip at the bottom edge, drawn with a part of the bitmap
        l = left;
        // t is now the first row below the full tiles, b. The corner cell of size rw by rh is
        // drawn after this strip.
        mDst.set(l, t, l + w, t + rh);
        while (l < r) {
            mDst.offsetTo(l, t);
            c.drawBitmap(bmp, mSrcV, mDst, null);
            l += w;
        }
        mSrcV.set(0, 0, rw, rh);
        mDst.set(l, t, l + rw, t + rh);
        c.drawBitmap(bmp, mSrcV, mDst, null);
    }

    /**
     * Tiles the bitmap horizontally and stretches it to the full height; the last tile may exceed the right edge.
     */
    public static void tileHorSloppyStretchVer(final Bitmap bmp, final Canvas c, final int left, final int top,
            final int right, final int bottom, final Paint paint) {
        final int w = bmp.getWidth();

        // Each tile is stretched to the full destination height, while its width stays at the
        // bitmap width.
        final int h = (bottom - top);
        int l = left;
        final int t = top;

        mSrcH.set(0, 0, w, bmp.getHeight());
        mDst.set(0, 0, w, h);

        while (l < right) {
            mDst.offsetTo(l, t);
            c.drawBitmap(bmp, mSrcH, mDst, paint);
            l += w;
        }

    }

    /**
     * Fields exceeding the destination-rectangle will stretched, but not added
     */
    public static void tileHorExactlyStretchVer(final Bitmap bmp, final Canvas c, final int left, final int top,
            final int right, final int bottom, final Paint paint) {
        final int w = bmp.getWidth();

        final int h = (bottom - top);
        int l = left;
        final int t = top;

        // Full tiles fill up to r; the rest, rw wide, is filled from the left part of the bitmap.
        // When rw is 0, the final draw has an empty source.
        final int rw = (right - left) % w;
        final int r = right - rw;

        mSrcH.set(0, 0, w, bmp.getHeight());
        mDst.set(0, 0, w, h);

        while (l < r) {// fill the maximum of the bitmap-size possible, left over will be drawn with part of the bitmap
            mDst.offsetTo(l, t);
            c.drawBitmap(bmp, mSrcH, mDst, paint);
            l += w;
        }

        mSrcH.set(0, 0, rw, bmp.getHeight());
        mDst.set(l, t, l + rw, t + h);
        c.drawBitmap(bmp, mSrcH, mDst, null);

    }

}
