package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.vfs.VirtualDataObject;

/**
 * Hands out the bitmaps that providers make for images, keeping them so that they are made once.
 */
public interface BitmapProviderCache
{
   /**
    * The bitmap comes through the future, so the call does not wait for the provider.
    */
   ListenableFuture<Bitmap> getBitmap(BitmapProvider provider, VirtualDataObject image);

   void destroy();

   BitmapPool getBitmapPool();
}
