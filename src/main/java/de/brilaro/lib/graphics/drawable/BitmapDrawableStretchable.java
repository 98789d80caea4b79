/*
 * Draws one bitmap scaled to fill whatever bounds it is given, with no regard for aspect ratio.
 * Anti-aliasing and bitmap filtering smooth the stretched pixels, and alpha and color filter go to
 * the one shared paint.
 */
package de.brilaro.lib.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BitmapDrawableStretchable extends Drawable {

    private Bitmap mBmp;
    /**
     * The source rectangle is fixed to the whole bitmap, so the full image is always mapped onto
     * getBounds().
     */
    private Rect mSrc;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BitmapDrawableStretchable(Bitmap bmp) {
        mBmp = bmp;
        mSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBmp, mSrc, getBounds(), mPaint);
    }

    @Override
    public int getOpacity() {
        return mBmp.hasAlpha() ? PixelFormat.TRANSPARENT : PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

}
