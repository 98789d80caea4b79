/*
 * Builds a state-dependent drawable whose states are nine-patch bitmaps decoded from resources.
 * Each state reads the nine-patch chunk of its bitmap. When only the horizontal stretch range is
 * narrower than the image, it cuts the bitmap into left, center and right slices. In that mode
 * setBounds scales the slices uniformly to the bounds height, and draw lays them out by tiling the
 * center slice across the remaining width. getPaddings returns the chunk padding of whichever
 * state is current.
 */
package de.brilaro.lib.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import de.brilaro.lib.graphics.NinePatchChunk;

public class DynNinePatchDrawable extends StateListDrawable {
    
    public DynNinePatchDrawable(Resources res, int id) {
        // Only an enabled view matches this single state set.
        addState(new int[] { android.R.attr.state_enabled }, new DynNinePatchDrawableState(res, id));
    }
    
    public DynNinePatchDrawable(Resources res, int idEnabled, int idDisabled, int idFocused, int idPressed) {
        // StateListDrawable picks the first added set that matches, so the specific pressed and
        // focused sets come before the plain enabled one, which would otherwise match every
        // enabled view first; pressed wins over focused when both hold.
        addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, new DynNinePatchDrawableState(res, idPressed));
        addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled }, new DynNinePatchDrawableState(res, idFocused));
        // The negative attribute matches views that are not enabled.
        addState(new int[] { -android.R.attr.state_enabled }, new DynNinePatchDrawableState(res, idDisabled));
        addState(new int[] { android.R.attr.state_enabled }, new DynNinePatchDrawableState(res, idEnabled));
    }
    
    public Rect getPaddings() {
        // Casts the state the list has currently selected, so this works only while a state is
        // selected.
        return ((DynNinePatchDrawableState) getCurrent()).getPaddings();
    }
    
    private class DynNinePatchDrawableState extends Drawable {

        public static final int MODE_NONE = 0;
        public static final int MODE_X = 1;
        public static final int MODE_Y = 2;
        public static final int MODE_XY = 3;
        
        private int mMode = MODE_NONE;  
        private Bitmap mBitmapLeft;
        private Bitmap mBitmapRight;
        private Bitmap mBitmapCenter;
        
        private int mWidthScaled;
        private int mHeightScaled;
        
        private float mScale = 1f;
        
        private Rect mSrc = new Rect();
        private Rect mDst = new Rect();
        
        private NinePatchChunk mNinePatchChunk;

        public DynNinePatchDrawableState(Resources res, int id) {
            Bitmap bmp = BitmapFactory.decodeResource(res, id);
            init(bmp);
        }
        
        private void init(Bitmap bmp) {
            mNinePatchChunk = NinePatchChunk.deserialize(bmp.getNinePatchChunk());
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            
            // Only the first stretch range on each axis is used; any further ranges in the chunk
            // are not looked at.
            int l = mNinePatchChunk.mDivX[0];
            int r = mNinePatchChunk.mDivX[1];
            int t = mNinePatchChunk.mDivY[0];
            int b = mNinePatchChunk.mDivY[1];
            
            int dX = r - l;
            int dY = b - t;
            
            // A stretch range that spans the full size of an axis decides the mode; e.g. w=20 with
            // x divs 5..15 and dY equal to h gives MODE_X.
            if (dX == w) {
                // vertical only
                if (dY == h) {
                    mMode = MODE_NONE; 
                } else {
                    mMode = MODE_Y; 
                }
            } else {
                // horizontal only
                if (dY == h) {
                    mMode = MODE_X;
                    // Slice widths: for w=20, l=5, r=15 the left slice is 4 px (columns 0..3), the
                    // center 9 px (columns 5..13) and the right 5 px (columns 15..19); every slice
                    // keeps the full height h.
                    mBitmapLeft = Bitmap.createBitmap(l - 1, h, bmp.getConfig());
                    mBitmapCenter = Bitmap.createBitmap(dX - 1, h, bmp.getConfig());
                    mBitmapRight = Bitmap.createBitmap(w - r, h, bmp.getConfig());
                    
                    Rect src = new Rect();
                    Rect dst = new Rect();
                    
                    // Each slice is copied once at load time, so draw can place them without
                    // source rectangles.
                    Canvas c = new Canvas(mBitmapLeft);
                    src.set(0, 0, l - 1, h);
                    dst.set(0, 0, l - 1, h);
                    c.drawBitmap(bmp, src, dst, null);
                    
                    c = new Canvas(mBitmapCenter);
                    src.set(l, 0, r - 1, h);
                    dst.set(0, 0, dX - 1, h);
                    c.drawBitmap(bmp, src, dst, null);

                    c = new Canvas(mBitmapRight);
                    src.set(r, 0, w, h);
                    dst.set(0, 0, w - r, h);
                    c.drawBitmap(bmp, src, dst, null);
                } else {
                    // vertical and horizontal
                    mMode = MODE_XY;
                    // TODO implement
                }
            }
        }

        public Rect getPaddings() {
            return mNinePatchChunk.mPaddings;
        }
        
        @Override
        public void draw(Canvas canvas) {
            // Only MODE_X has drawing code here, and slices are placed from the canvas origin, not
            // from getBounds().left and top.
            switch (mMode) {
            case MODE_X:
                int x = 0;
                
                // The scale makes the slices, which stay at bitmap pixel size, fill the bounds
                // height; restore() below undoes it so later drawing on the canvas is not scaled.
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.scale(mScale, mScale);
                
                canvas.drawBitmap(mBitmapLeft, x, 0, null);
                x += mBitmapLeft.getWidth();
                
                // r is where the right slice starts, in unscaled units; center tiles repeat until
                // x reaches or passes it.
                int r = mWidthScaled - mBitmapRight.getWidth();
                while (x < r) {
                    canvas.drawBitmap(mBitmapCenter, x, 0, null);
                    x += mBitmapCenter.getWidth();
                }
                
                // Steps back to the start of the last full tile and redraws only its first r - x
                // columns, ending exactly at r. Example: mWidthScaled 100, left 4, center 9, right
                // 5 gives r 95; tiles start at 4, 13, ..., 94, so x ends at 103, steps back to 94
                // and one column is drawn into 94..95.
                x -= mBitmapCenter.getWidth();
                mSrc.set(0, 0, r - x, mBitmapCenter.getHeight());

                mDst.set(x, 0, r, mBitmapCenter.getHeight());
                canvas.drawBitmap(mBitmapCenter, mSrc, mDst, null);
                
                // x becomes r, so the right slice sits flush against the right end of the scaled
                // width.
                x += (r - x);
                canvas.drawBitmap(mBitmapRight, x, 0, null);
                
                canvas.restore();
                break;

            default:
                break;
            }
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            mWidthScaled = right - left;
            mHeightScaled = bottom - top;
            
            switch (mMode) {
            case MODE_X:
                // Ratio of bounds height to slice height; e.g. bounds 200x48 with 24 px tall
                // slices gives mScale 2 and mWidthScaled 100, the width draw tiles across before
                // the canvas is scaled.
                mScale = (float) mHeightScaled / (float) mBitmapCenter.getHeight();
                mWidthScaled = (int) ((float) mWidthScaled / mScale);
                mHeightScaled = (int) ((float) mHeightScaled / mScale);
                break;

            default:
                break;
            }
            // super stores the bounds so getBounds() still reports them.
            super.setBounds(left, top, right, bottom);
        }
        
        
        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
        
        
        
    }

}
