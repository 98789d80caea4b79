package de.brilaro.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Colour conversions and tiled drawing on a canvas.
 */
public class CanvasHelper {

    /**
     * Converts an RGB colour to hue (0..360), saturation and brightness (0..1).
     * 
     * @param hsb
     *            the array to fill, or null for a new one
     */
    public static float[] RGBtoHSB(int rgb, float[] hsb) {
        if (hsb == null) {
            hsb = new float[3];
        }
        // Alpha is ignored; a given hsb array needs at least three values.
        Color.colorToHSV(rgb, hsb);
        return hsb;
    }

    /**
     * The inverse of {@link #RGBtoHSB(int, float[])}, with the given alpha.
     */
    public static int HSBtoRGB(int alpha, float hue, float saturation, float brightness) {
        return Color.HSVToColor(alpha, new float[] { hue, saturation, brightness });
    }

    /**
     * Repeats bmp from left to right (exclusive) in a row whose top is at top.
     */
    public static void drawHorizontalTiledBitmap(Canvas canvas, Bitmap bmp, Paint paint, int left, int top, int right) {
        int w = bmp.getWidth();
        // A zero-width bitmap would keep x from advancing, so nothing is drawn.
        if (w <= 0) {
            return;
        }
        // The clip cuts the last tile at right: width 30 from 0 to 100 draws tiles at 0, 30, 60
        // and 90, the last showing 10 pixels.
        canvas.save();
        canvas.clipRect(left, top, right, top + bmp.getHeight());
        for (int x = left; x < right; x += w) {
            canvas.drawBitmap(bmp, x, top, paint);
        }
        // Pairs with save, so the caller's clip is restored.
        canvas.restore();
    }

    /**
     * Repeats bmp from top to bottom (exclusive) in a column whose left is at left.
     */
    public static void drawVerticalTiledBitmap(Canvas canvas, Bitmap bmp, Paint paint, int left, int top, int bottom) {
        int h = bmp.getHeight();
        // A zero-height bitmap would keep y from advancing, so nothing is drawn.
        if (h <= 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(left, top, left + bmp.getWidth(), bottom);
        for (int y = top; y < bottom; y += h) {
            canvas.drawBitmap(bmp, left, y, paint);
        }
        canvas.restore();
    }
}
