/*
 * Draws a bitmap framed by a soft shadow. A GenericShadowDrawable fills the full bounds, and a
 * BitmapDrawable is inset by the shadow width on every side and drawn afterwards so it sits on
 * top. Alpha and color filter are forwarded to both parts.
 */
package de.brilaro.lib.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class GenericBitmapDrawableShadow extends Drawable {

    private BitmapDrawable mBitmap;
    private GenericShadowDrawable mShadow;
    private int mShadowWidth;
    
    public GenericBitmapDrawableShadow(Context ctx, Bitmap bitmap, int shadowWidthInPx) {
        mShadow = new GenericShadowDrawable(shadowWidthInPx);
        mBitmap = new BitmapDrawable(ctx.getResources(), bitmap);
        mShadowWidth = shadowWidthInPx;
    }
    
    @Override
    public void draw(Canvas c) {
        mShadow.draw(c);
        mBitmap.draw(c);
    }
    
    public GenericShadowDrawable getShadow() {
        return mShadow;
    }
    
    public BitmapDrawable getBitmap() {
        return mBitmap;
    }

    @Override
    public int getIntrinsicHeight() {
        // The intrinsic size is the bitmap's plus the shadow border on both sides, so sizing the
        // bounds to it leaves the bitmap at its own size.
        return mBitmap.getIntrinsicHeight() + 2 * mShadowWidth;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getIntrinsicWidth() + 2 * mShadowWidth;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        mShadow.setBounds(left, top, right, bottom);
        // Example: bounds 0,0,100,80 with a 10 px shadow put the bitmap at 10,10,90,70.
        // super.setBounds is not called, so getBounds() on this drawable does not report these
        // values.
        mBitmap.setBounds(mShadowWidth + left, mShadowWidth + top, right - mShadowWidth, bottom - mShadowWidth);
    }
    
    @Override
    public void setBounds(Rect bounds) {
        // Routes the Rect form through the same inset logic.
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mShadow.setAlpha(alpha);
        mBitmap.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mShadow.setColorFilter(cf);
        mBitmap.setColorFilter(cf);
    }

}
