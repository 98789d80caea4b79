package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

@Deprecated
public class BitmapConstraints {

   /**
    * let the java garbage collector decide when to free the native bitmap buffer
    */
   public static final int BUFFER_RECYCLE_VM = 0;
   /**
    * explicitly release the native bitmap buffer, not synchronized
    */
   public static final int BUFFER_RECYCLE_EXPLICIT = 1;
   /**
    * explicitly release the native bitmap buffer, synchronized on the bitmap
    */
   public static final int BUFFER_RECYCLE_EXPLICIT_AND_SYNCHRONIZED = 2;
   /**
    * lazy release of the native bitmap buffer by a posted message
    */
   public static final int BUFFER_RECYCLE_POST_EXPLICIT = 3;
   /**
    * lazy release of the native bitmap buffer by a posted message, synchronized
    */
   public static final int BUFFER_RECYCLE_POST_EXPLICIT_AND_SYNCHRONIZED = 4;
   /**
    * the current buffer recycle mode
    */
   private final static int BITMAP_RECYCLE_MODE = BUFFER_RECYCLE_EXPLICIT_AND_SYNCHRONIZED;

   /**
    * Bound to the main looper, so anything posted here runs on the UI thread regardless of which
    * thread created this class.
    */
   private final static Handler sHandler = new Handler(Looper.getMainLooper());

   /**
    * Recycles the native bitmap resource, synchronized on the bitmap. Does nothing for null or already
    * recycled bitmaps.
    *
    * @param bitmap the bitmap to recycle, may be null
    */
   public static void recycle(Bitmap bitmap) {
      // Null is accepted so callers can pass fields that were never assigned without checking them
      // first.
      if (bitmap == null) {
         return;
      }
      // Holding the bitmap's monitor keeps the isRecycled check and the recycle call together, so
      // two threads recycling the same bitmap cannot both pass the check.
      synchronized (bitmap) {
         if (!bitmap.isRecycled()) {
            bitmap.recycle();
         }
      }
   }
}
