package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

/**
 * Creates the bitmap pools of the bitmap caches.
 */
public class BitmapPoolFactory
{
   /**
    * Nothing hands bitmaps back to a pool, so this one makes a new bitmap for each borrow.
    */
   public static BitmapPool createPool()
   {
      return new BitmapPool()
      {
         @Override
         public Bitmap borrowBitmap(int width, int height, Bitmap.Config config)
         {
            // A fresh bitmap each time; destroy has nothing to release since nothing is kept.
            return Bitmap.createBitmap(width, height, config);
         }

         @Override
         public void destroy()
         {
         }
      };
   }
}
