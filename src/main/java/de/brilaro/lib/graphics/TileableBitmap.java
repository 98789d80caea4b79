/*
 * Splits a bitmap into square tiles no larger than a given size and draws them back at their
 * original offsets, so a large image need not be held as one bitmap. The constructor runs create,
 * which either cuts tiles into mBitmaps with their top-left offsets in mPositions or keeps the
 * source as the single entry. It then recycles the source unless create decided the source is
 * still in use. draw paints each entry at its offset; recycle releases them all, after which draw
 * can no longer be used.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import de.brilaro.lib.api.android.APIAbstractionLayer;

/**
 * This class provides a possibility to draw very large bitmaps by splitting them into tiles.
 */

public class TileableBitmap {

    private static final boolean DEBUG = false;

    protected Bitmap[] mBitmaps;
    private int[] mPositions;
    private int mWidth;
    private int mHeight;
    private boolean mIsTiled;
    private Rect[] mClip;

    private int mMaxTileSize;
    private boolean mOnlyIfExceeds;
    private int mExceedSize;
    private boolean mRecycleSrc;

    public TileableBitmap(final Bitmap src) {
        // Defaults: 256-pixel tiles, tiling only once a side reaches 1024 pixels, and the source
        // is recycled.
        this(src, 256, 1024, true, true);
    }

    public TileableBitmap(final Bitmap src, final int maxTileSize, final int exceedSize, final boolean recycleSrc,
            final boolean onlyIfExceeds) {
        mMaxTileSize = maxTileSize;
        mRecycleSrc = recycleSrc;
        mOnlyIfExceeds = onlyIfExceeds;
        mExceedSize = exceedSize;
        create(src);
        if (mRecycleSrc) {
            src.recycle();
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }


    public void clipBitmap(final Rect r) {

    }

    private void create(Bitmap src) {
        mWidth = src.getWidth();
        mHeight = src.getHeight();
        // Tiling runs only on Honeycomb or later and, when mOnlyIfExceeds is set, only once width
        // or height reaches mExceedSize. Otherwise the else branch keeps the source untouched.
        if (APIAbstractionLayer.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB && (!mOnlyIfExceeds || src.getWidth() >= mExceedSize || src.getHeight() >= mExceedSize)) {

            final int sw = src.getWidth();
            final int sh = src.getHeight();

            final int tilesX = roundDiv(sw, mMaxTileSize);
            final int tilesY = roundDiv(sh, mMaxTileSize);

            final Rect srcR = new Rect();
            final Rect dstR = new Rect();
            dstR.set(0, 0, mMaxTileSize, mMaxTileSize);

            Matrix m = new Matrix();

            mBitmaps = new Bitmap[tilesX * tilesY];
            mPositions = new int[mBitmaps.length * 2];
            mClip = new Rect[mBitmaps.length];

            if (tilesX == 1 && tilesY == 1) {
                mIsTiled = false;
            } else {
                mIsTiled = true;
            }

            for (int tx = 0; tx < tilesX; tx++) {
                for (int ty = 0; ty < tilesY; ty++) {
                    srcR.set(mMaxTileSize * tx, mMaxTileSize * ty, mMaxTileSize * tx + mMaxTileSize, mMaxTileSize * ty + mMaxTileSize);

                    // The grid is cut from the top-left, so tiles in the last column and row are
                    // trimmed to what remains. A 600 by 300 source with 256-pixel tiles gives 3 by
                    // 2 tiles, and the tile at tx 2, ty 1 starts at (512, 256) and is 88 by 44.
                    int w = srcR.width();
                    int h = srcR.height();
                    if (srcR.left + w > src.getWidth()) {
                        w = src.getWidth() - srcR.left;
                    }
                    if (srcR.top + h > src.getHeight()) {
                        h = src.getHeight() - srcR.top;
                    }

                    final Bitmap bmp = Bitmap.createBitmap(src, srcR.left, srcR.top, w, h, m, true);
                    // createBitmap can return the source itself; in that case the constructor must
                    // not recycle it.
                    if (bmp == src) {
                        mRecycleSrc = false;
                    }

                    // Tiles are stored row by row. In the 3 by 2 example, tile (2, 1) lands at
                    // index 5, and its offset at mPositions[10] and [11].
                    int lk = tx + ty * tilesX;
                    mBitmaps[lk] = bmp;
                    mPositions[lk * 2] = srcR.left;
                    mPositions[lk * 2 + 1] = srcR.top;
                }
            }
        } else {
            mPositions = new int[] { 0, 0 };
            mBitmaps = new Bitmap[] { src };
            mClip = new Rect[] { null };
            // The source is the only entry here, so it must stay alive. Calling recycle on this
            // object later recycles that same source.
            mRecycleSrc = false;
            mIsTiled = false;
        }
    }

    public boolean isTiled() {
        return mIsTiled;
    }

    /**
     * A 1 by 1 tiling also counts as not tiled, so the returned bitmap may be a copy made by
     * createBitmap rather than the source.
     */
    public Bitmap getNonTiledBitmap() {
        if (isTiled()) {
            throw new RuntimeException("can't do that for tiled bitmaps");
        }
        return mBitmaps[0];
    }

    /**
     * Ceiling division for positive sizes: 600 / 256 gives 3 and 512 / 256 gives 2. A tile size of
     * 0 throws ArithmeticException.
     */
    private int roundDiv(final int a, final int b) {
        int mod = a % b;
        int div = a / b;
        if (mod > 0) {
            div++;
        }
        return div;
    }

    public void draw(final Canvas c) {
        draw(c, null);
    }

    public void draw(final Canvas c, final Paint paint) {
        final int s = mBitmaps.length;
        int ip = 0;
        for (int i = 0; i < s; i++) {
            c.drawBitmap(mBitmaps[i], mPositions[ip], mPositions[ip + 1], paint);
            ip += 2;
        }
    }

    /**
     * A second call does nothing, because mBitmaps is then null.
     */
    public void recycle() {
        if (mBitmaps != null) {
            final int s = mBitmaps.length;
            for (int i = 0; i < s; i++) {
                mBitmaps[i].recycle();
            }
            mBitmaps = null;
            mPositions = null;
        }
    }

}
