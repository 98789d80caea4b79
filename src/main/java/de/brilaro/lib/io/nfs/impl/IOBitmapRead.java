package de.brilaro.lib.io.nfs.impl;

import android.graphics.Bitmap;

import de.brilaro.lib.graphics.DMABitmap;
import de.brilaro.lib.graphics.DMABitmapFactory;
import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.impl.fs.LocatedReadableByteChannel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Special optimized transaction object to read bitmaps from the disk
 * 
 */
public abstract class IOBitmapRead implements IOTransferable<LocatedReadableByteChannel>
{
   
   private static final boolean DEBUG = false;
   private DMABitmap mAccess;
   private Bitmap mBmp;
   private boolean mRecycle;
   
   @Override
   public Class<LocatedReadableByteChannel> getTransferClass()
   {
      return LocatedReadableByteChannel.class;
   }
   
   @Override
   public void onCommit()
   {
      onComplete(mBmp, false);
      mBmp = null;
      
   }
   
   @Override
   public void onFail(Throwable t)
   {
      // Passes whatever bitmap was set so far, which may be null or only partly filled.
      onComplete(mBmp, true);
      mBmp = null;
      
   }
   
   public abstract void onComplete(Bitmap bmp, boolean failed);
   
   /**
    * Suggests a bitmap instance which can be reused if it fits the source.
    * 
    * @param bmp
    *           the bitmap to reuse, may be null
    * @param recycle
    *           true if the suggested bitmap should be recycled when it doesn't fit the source
    */
   public void setBitmapToReuse(Bitmap bmp, boolean recycle)
   {
      mBmp = bmp;
      mRecycle = recycle;
   }
   
   @Override
   public void onTransact(BlobData<LocatedReadableByteChannel> blob) throws IOException
   {
      LocatedReadableByteChannel channel = blob.getDataAccessObject(0);
      // read header
      ByteBuffer header = ByteBuffer.allocate(12);
      // The 12 byte header holds three big-endian ints: width, height and a format type, matching
      // the layout IOBitmapWrite writes.
      channel.read(header);
      ((Buffer) header).rewind();
      IntBuffer intView = header.asIntBuffer();
      int w = intView.get();
      int h = intView.get();
      int bpp = intView.get();
      Bitmap.Config cfg = DMABitmapFactory.getConfig(bpp);
      // check if we need to create a new bitmap
      if (mBmp == null || w != mBmp.getWidth() || h != mBmp.getHeight() || cfg != mBmp.getConfig())
      {
         // Recycles the unfitting bitmap only when the caller allowed it, because the caller may
         // still use it.
         if (mRecycle && mBmp != null)
         {
            mBmp.recycle();
         }
         mBmp = Bitmap.createBitmap(w, h, cfg);
      }
      
      // One DMABitmap accessor is kept and pointed at each new bitmap instead of being created
      // again.
      if (mAccess == null)
         mAccess = DMABitmapFactory.getInstance().createDMABitmap(mBmp);
      else
         mAccess.setBitmap(mBmp);
      
      try
      {
         mAccess.lockPixels();
         
         // read it!
         ByteBuffer bb = mAccess.getPixels();
         // A single read call, so a short read can leave part of the pixel buffer unfilled.
         channel.read(bb);
         
      }
      finally
      {
         // Unlocks the pixels even when the read throws, so the bitmap is not left locked.
         mAccess.unlockPixels();
      }
   }
}
