/*
 * Loads eight glow bitmaps, four corners and four edges, from library resources when it is
 * constructed. draw fills the canvas with green and then draws the top-left corner bitmap unscaled
 * at the canvas origin, whatever the bounds are. Calls to set alpha or a color filter have no
 * effect.
 */
package de.brilaro.lib.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import de.brilaro.lib.RWrapper;

/**
 * Immutable
 */
public class OuterGlowDrawable extends Drawable {

    private Bitmap mBmpCornerTL;
    private Bitmap mBmpCornerTR;
    private Bitmap mBmpCornerBL;
    private Bitmap mBmpCornerBR;
    
    private Bitmap mBmpEdgeT;
    private Bitmap mBmpEdgeR;
    private Bitmap mBmpEdgeB;
    private Bitmap mBmpEdgeL;
    
    /**
     * Each instance decodes its own copies of all eight bitmaps, so construction cost and memory
     * grow with the number of instances.
     */
    public OuterGlowDrawable(Context context) {
        Resources r = context.getResources();
        
        mBmpCornerTL = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_corner_tl);
        mBmpCornerTR = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_corner_tr);
        mBmpCornerBL = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_corner_bl);
        mBmpCornerBR = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_corner_br);

        mBmpEdgeT = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_edge_t);
        mBmpEdgeR = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_edge_r);
        mBmpEdgeB = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_edge_b);
        mBmpEdgeL = BitmapFactory.decodeResource(r, RWrapper.drawable.glow_outer_edge_l);

    }
    
    
    @Override
    public void draw(Canvas canvas) {
        // drawColor fills the whole clip area of the canvas, not only this drawable's bounds.
        canvas.drawColor(Color.GREEN);
        getBounds();
        canvas.drawBitmap(mBmpCornerTL, 0f, 0f, null);
        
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
