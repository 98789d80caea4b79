package de.brilaro.lib.api.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * The library's name for the SDK level 8 wrappers of {@link de.brilaro.android.core.api.API8}.
 */
public class API8 extends de.brilaro.android.core.api.API8 {

    /**
     * Lets the decoder reuse the given bitmap from level 11 on; null decodes into a new one.
     */
    public static void BitmapOptions_setInBitmap(BitmapFactory.Options options, Bitmap bmp) {
        // inBitmap exists only from level 11 on; below that the call does nothing and the decoder
        // always allocates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inBitmap = bmp;
        }
    }
}
