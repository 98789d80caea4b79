package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

/**
 * Hands out bitmaps of a given shape, reusing ones given back before.
 */
public interface BitmapPool
{
   /**
    * May hand out a reused bitmap, so its pixels need not be blank.
    */
   Bitmap borrowBitmap(int width, int height, Bitmap.Config config);

   /** Lets go of the bitmaps it keeps. */
   void destroy();
}
