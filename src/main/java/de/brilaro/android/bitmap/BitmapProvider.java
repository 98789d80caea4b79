package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Makes the bitmap shown for an image file, e.g. a thumbnail, taking reusable bitmaps from a pool.
 */
public interface BitmapProvider
{
   /**
    * Drawing from pool lets the result reuse memory; any failure reaches the caller as an
    * exception.
    */
   Bitmap getBitmap(BitmapPool pool, File file) throws Exception;

   /** The longest side of the bitmaps it makes, or -1 when they follow the image. */
   int getLongestQuadraticSize();

   /** Changes whenever the bitmaps it makes change, so cached ones can be told apart. */
   String getVersion();
}
