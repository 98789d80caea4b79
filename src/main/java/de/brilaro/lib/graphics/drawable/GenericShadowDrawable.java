/*
 * Paints a soft shadow frame inside its bounds: four edge strips filled with linear gradients and
 * four corner squares filled with radial gradients, each as deep as the shadow width. Setters and
 * bounds changes only set a rebuild flag; the next draw recreates the shaders and rectangles from
 * the stored bounds, so that work happens once per change. Edge flags choose which strips are
 * drawn, and a corner is drawn only when both of its edges are. By default the color runs from the
 * shadow color on the inner side to transparent at the outer border, and inversion swaps the two.
 */
package de.brilaro.lib.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class GenericShadowDrawable extends Drawable {

    /**
     * Bounds the shapes were last built for; they are kept here rather than through
     * super.setBounds, so getBounds() stays at its default.
     */
    private Rect mBounds = new Rect();
    /**
     * Scratch rectangle for comparing incoming bounds without allocating.
     */
    private Rect mTmpBounds = new Rect();
    
    private Paint mCTopLeft;
    private Paint mCTopRight;
    private Paint mCBottomLeft;
    private Paint mCBottomRight;
    
    private Paint mTop;
    private Paint mBottom;
    private Paint mLeft;
    private Paint mRight;
    
    private boolean mDrawLeft = true;

    private boolean mDrawRight = true;

    private boolean mDrawBottom = true;

    private boolean mDrawTop = true;
    
    private int mShadowColor = Color.BLACK;
    
    private Rect mRTop;
    private Rect mRBottom;
    private Rect mRLeft;
    private Rect mRRight;
    
    private RectF mRCTopLeft;
    private RectF mRCTopRight;
    private RectF mRCBottomLeft;
    private RectF mRCBottomRight;
    
    /**
     * Stays true until updatePaints has run for the current width, color, inversion, border option
     * and bounds. The constructor sets it through setShadowWidth, so the first draw always builds
     * the rectangles before they are used.
     */
    private boolean mNeedsRebuild;
    
    private int mShadowWidth;

    /**
     * When true, edge strips run the full side length and overlap the corners; otherwise they stop
     * short by the shadow width at each end.
     */
    private boolean mDrawShadowLinesToBorder;

    private boolean mInvertShadow;
    
    public GenericShadowDrawable(int lineWidth) {
        setShadowWidth(lineWidth);
        
        if (mCTopLeft == null) {
            mCTopLeft = new Paint(Paint.DITHER_FLAG); 
        }
        
        if (mCTopRight == null) {
            mCTopRight = new Paint(Paint.DITHER_FLAG);
        }
        
        if (mCBottomLeft == null) {
            mCBottomLeft = new Paint(Paint.DITHER_FLAG);
        }
        
        if (mCBottomRight == null) {
            mCBottomRight = new Paint(Paint.DITHER_FLAG);
        }
        
        if (mTop == null) {
            mTop = new Paint(Paint.DITHER_FLAG);
        }
        
        if (mBottom == null) {
            mBottom = new Paint(Paint.DITHER_FLAG);
        }
        
        if (mLeft == null) {
            mLeft = new Paint(Paint.DITHER_FLAG);
        }
        
        if (mRight == null) {
            mRight = new Paint(Paint.DITHER_FLAG);
        }
    }
    
    public void setShadowWidth(int px) {
        mShadowWidth = px;
        mNeedsRebuild = true;
    }
    
    public void setShadowInvert(boolean b) {
        mInvertShadow = b;
        mNeedsRebuild = true;
    }
    
    public void setShadowEdges(boolean left, boolean top, boolean right, boolean bottom) {
        mDrawLeft = left;
        mDrawBottom = bottom;
        // Edge flags are read only in draw, so no rebuild is requested.
        mDrawRight = right;
        mDrawTop = top;
    }
    
    public void setDrawShadowLineToBorder(boolean b) {
        mDrawShadowLinesToBorder = b;
        mNeedsRebuild = true;
    }
    
    @Override
    public void draw(Canvas c) {
        if (mNeedsRebuild) {
            updatePaints();
            mNeedsRebuild = false;
        }
        
        if (mDrawLeft) {
            c.drawRect(mRLeft, mLeft);
        }
        
        if (mDrawRight) {
            c.drawRect(mRRight, mRight);
        }
        
        if (mDrawTop) {
            c.drawRect(mRTop, mTop);
        }
        
        if (mDrawBottom) {
            c.drawRect(mRBottom, mBottom);
        }
        
        // Corner squares are drawn after the edges, so when lines run to the border the corner
        // shading paints over the strip ends.
        if (mDrawLeft && mDrawTop) {
            c.drawRect(mRCTopLeft, mCTopLeft);
        }
        
        if (mDrawRight && mDrawTop) {
            c.drawRect(mRCTopRight, mCTopRight);
        }

        if (mDrawLeft && mDrawBottom) {
            c.drawRect(mRCBottomLeft, mCBottomLeft);
        }
        
        if (mDrawRight && mDrawBottom) {
            c.drawRect(mRCBottomRight, mCBottomRight);
        }
    }
    
    public void setShadowColor(int c) {
        mShadowColor = c;
        mNeedsRebuild = true;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        mTmpBounds.set(left, top, right, bottom);
        // needsUpdate also copies the new bounds into mBounds, so a rebuild is requested only when
        // the rectangle actually changed.
        if (needsUpdate()) {
            mNeedsRebuild = true;
        }
    }
    
    @Override
    public void setBounds(Rect bounds) {
        mTmpBounds.set(bounds);
        if (needsUpdate()) {
            mNeedsRebuild = true;
        }
    }
    
    private boolean needsUpdate() {
        // Rect.equals compares the four coordinates by value.
        boolean isNew = !mTmpBounds.equals(mBounds);
        if (isNew) {
            mBounds.set(mTmpBounds);
        }
        return isNew;
    }
    
    private void updatePaints() {
        
        // tC is the color at the outer border and sC the color on the inner side of each strip.
        int tC = mInvertShadow ? mShadowColor : Color.TRANSPARENT;
        int sC = mInvertShadow ? Color.TRANSPARENT : mShadowColor;
        
        // Example: shadow width 10, bounds 0,0,100,50 and the border option off give a left strip
        // of 0,10,10,40 and a top strip of 10,0,90,10, leaving 10x10 corners for the radial
        // gradients.
        int border = (mDrawShadowLinesToBorder) ? 0 : mShadowWidth;  
        
        // The gradient is fixed in absolute x from the left bound to left plus width; CLAMP keeps
        // the end colors outside that range.
        LinearGradient gL = new LinearGradient(mBounds.left, 0f, mBounds.left + mShadowWidth, 0f, new int[] { tC, sC }, new float[] { 0f, 1f }, Shader.TileMode.CLAMP);
        mLeft.setShader(gL);
        mRLeft = new Rect(mBounds.left, mBounds.top + border, mBounds.left + mShadowWidth, mBounds.bottom - border);
        
        LinearGradient gR = new LinearGradient(mBounds.right - mShadowWidth, 0f, mBounds.right, 0f, new int[] { sC, tC }, new float[] { 0f, 1f }, Shader.TileMode.CLAMP);
        mRight.setShader(gR);
        mRRight = new Rect(mBounds.right - mShadowWidth, mBounds.top + border, mBounds.right, mBounds.bottom - border);
        
        LinearGradient gT = new LinearGradient(0f, mBounds.top, 0f, mBounds.top + mShadowWidth, new int[] { tC, sC }, new float[] { 0f, 1f }, Shader.TileMode.CLAMP);
        mTop.setShader(gT);
        mRTop = new Rect(mBounds.left + border, mBounds.top, mBounds.right - border, mBounds.top + mShadowWidth);

        LinearGradient gB = new LinearGradient(0f, mBounds.bottom - mShadowWidth, 0f, mBounds.bottom, new int[] { sC, tC }, new float[] { 0f, 1f }, Shader.TileMode.CLAMP);
        mBottom.setShader(gB);
        mRBottom = new Rect(mBounds.left + border, mBounds.bottom - mShadowWidth, mBounds.right - border, mBounds.bottom);

        // Each corner gradient is centered on the inner corner point with radius shadowWidth, so
        // it fades from sC there to tC along a quarter circle; in the example the square 0,0,10,10
        // is centered at 10,10.
        RadialGradient rtl = new RadialGradient(mBounds.left + mShadowWidth, mBounds.top + mShadowWidth, mShadowWidth, sC, tC, Shader.TileMode.CLAMP);
        mCTopLeft.setShader(rtl);
        mRCTopLeft = new RectF(mBounds.left, mBounds.top, mBounds.left + mShadowWidth, mBounds.top + mShadowWidth);
        
        RadialGradient rtr = new RadialGradient(mBounds.right - mShadowWidth, mBounds.top + mShadowWidth, mShadowWidth, sC, tC, Shader.TileMode.CLAMP);
        mCTopRight.setShader(rtr);
        mRCTopRight = new RectF(mBounds.right - mShadowWidth, mBounds.top, mBounds.right, mBounds.top + mShadowWidth);
        
        RadialGradient rbl = new RadialGradient(mBounds.left + mShadowWidth, mBounds.bottom - mShadowWidth, mShadowWidth, sC, tC, Shader.TileMode.CLAMP);
        mCBottomLeft.setShader(rbl);
        mRCBottomLeft = new RectF(mBounds.left, mBounds.bottom - mShadowWidth, mBounds.left + mShadowWidth, mBounds.bottom);

        RadialGradient rbr = new RadialGradient(mBounds.right - mShadowWidth, mBounds.bottom - mShadowWidth, mShadowWidth, sC, tC, Shader.TileMode.CLAMP);
        mCBottomRight.setShader(rbr);
        mRCBottomRight = new RectF(mBounds.right - mShadowWidth, mBounds.bottom - mShadowWidth, mBounds.right, mBounds.bottom);
    }
    
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is set on the Paint objects, which updatePaints reuses and only gives new shaders,
        // so the value survives rebuilds.
        mRight.setAlpha(alpha);
        mLeft.setAlpha(alpha);
        mTop.setAlpha(alpha);
        mBottom.setAlpha(alpha);
        mCBottomLeft.setAlpha(alpha);
        mCBottomRight.setAlpha(alpha);
        mCTopLeft.setAlpha(alpha);
        mCTopRight.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }

}
