/*
 * Writes a bitmap as a 12-byte header of three ints, namely width, height and the DMABitmapFactory
 * config type code, followed by the raw pixel buffer read through a locked DMABitmap.
 * getBitmapToWrite supplies the bitmap when the transaction runs, and onCommit or onFail later
 * passes that same bitmap to onComplete and then drops the reference. The DMABitmap accessor is
 * kept between transactions and pointed at each new bitmap with setBitmap.
 */
package de.brilaro.lib.io.nfs.impl;

import android.graphics.Bitmap;

import de.brilaro.lib.graphics.DMABitmap;
import de.brilaro.lib.graphics.DMABitmapFactory;
import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.impl.fs.LocatedWriteableByteChannel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Helper class to write a bitmap to the disk
 * 
 */
public abstract class IOBitmapWrite implements IOTransferable<LocatedWriteableByteChannel>
{
   /**
    * Three 4-byte ints in ByteBuffer's default big-endian order; IOBitmapRead reads them back in
    * the same order.
    */
   public static final int HEADER_SIZE_BYTES = 12;
   
   private DMABitmap mAccess;
   private Bitmap mBitmap;
   
   @Override
   public Class<LocatedWriteableByteChannel> getTransferClass()
   {
      return LocatedWriteableByteChannel.class;
   }
   
   @Override
   public void onTransact(BlobData<LocatedWriteableByteChannel> blob) throws IOException
   {
      mBitmap = getBitmapToWrite();
      // A null bitmap stops the write before any channel is requested from the blob.
      if (mBitmap == null)
         throw new IOException("can't write a null bitmap");
      
      LocatedWriteableByteChannel channel = blob.getDataAccessObject(DMABitmapFactory.getSize(mBitmap));
      
      if (mAccess == null)
         mAccess = DMABitmapFactory.getInstance().createDMABitmap(mBitmap);
      else
         mAccess.setBitmap(mBitmap);
      
      try
      {
         // Pixels are locked before getPixels, and the finally block unlocks them even when a
         // channel write throws.
         mAccess.lockPixels();
         ByteBuffer bb = mAccess.getPixels();
         
         // create a header
         ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE_BYTES);
         IntBuffer intView = header.asIntBuffer();
         intView.put(mBitmap.getWidth());
         intView.put(mBitmap.getHeight());
         intView.put(DMABitmapFactory.getType(mBitmap.getConfig()));
         ((Buffer) header).rewind();
         
         //write header
         channel.write(header);
         
         //write the real data
         channel.write(bb);
         
      }
      finally
      {
         mAccess.unlockPixels();
      }
   }
   
   public abstract Bitmap getBitmapToWrite();
   
   public abstract void onComplete(Bitmap bmp, boolean failed);
   
   @Override
   public void onFail(Throwable t)
   {
      onComplete(mBitmap, true);
      mBitmap = null;
   }
   
   @Override
   public void onCommit()
   {
      onComplete(mBitmap, false);
      mBitmap = null;
   }
   
}
