package de.brilaro.lib.utils.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Small bitmap helpers.
 */
public class Image {

    /**
     * Decodes a bitmap resource with the largest power of two subsampling that keeps its width at
     * least maxWidth.
     */
    public static Bitmap loadSubsampledBitmapFromRes(Resources res, int resId, int maxWidth) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opts);
        int sample = 1;
        // Doubles the sample while the next halving still reaches maxWidth; width 1000 and
        // maxWidth 200 give 4 (250 wide), as 8 would give 125. A maxWidth of 0 or less keeps 1.
        while (maxWidth > 0 && opts.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is off and this call decodes the pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, resId, opts);
    }

    /**
     * Returns a new bitmap holding src, and below it, after gap pixels, the lower half of src
     * mirrored; the mirror fades from the alpha of color to transparent.
     */
    public static Bitmap createReflectionBitmap(Bitmap src, int gap, int color) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Only the lower half is mirrored; with an odd height the middle row is left out, e.g.
        // height 5 mirrors rows 3 and 4.
        int rh = h / 2;
        Bitmap res = Bitmap.createBitmap(w, h + gap + rh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(res);
        c.drawBitmap(src, 0, 0, null);

        Matrix m = new Matrix();
        m.preScale(1, -1);
        // Scaling y by -1 flips the cut rows, so the bottom row of src lies next to the gap.
        Bitmap mirror = Bitmap.createBitmap(src, 0, h - rh, w, rh, m, false);
        c.drawBitmap(mirror, 0, h + gap, null);
        mirror.recycle();

        Paint p = new Paint();
        // color & 0x00FFFFFF is color with alpha 0; with DST_IN only the gradient's alpha acts,
        // scaling the alpha of the drawn mirror.
        p.setShader(new LinearGradient(0, h + gap, 0, h + gap + rh, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawRect(0, h + gap, w, h + gap + rh, p);
        return res;
    }
}
