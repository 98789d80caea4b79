/*
 * Reads an entry's bytes into a ByteBuffer set by setByteBuffer before the transaction runs, then
 * gives that buffer to onComplete and clears the field. A single channel read fills at most the
 * buffer's remaining space and leaves its position where the read stopped.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.impl.fs.LocatedReadableByteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class IOByteBufferRead implements IOTransferable<LocatedReadableByteChannel>
{
   
   private ByteBuffer mByteBuffer;
   
   @Override
   public Class<LocatedReadableByteChannel> getTransferClass()
   {
      return LocatedReadableByteChannel.class;
   }
   
   @Override
   public void onTransact(BlobData<LocatedReadableByteChannel> blob) throws IOException
   {
      blob.getDataAccessObject(0).read(mByteBuffer);
   }
   
   @Override
   public void onCommit()
   {
      onComplete(mByteBuffer, false);
      mByteBuffer = null;
   }
   
   @Override
   public void onFail(Throwable t)
   {
      onComplete(mByteBuffer, true);
      mByteBuffer = null;
   }
   
   public abstract void onComplete(ByteBuffer buffer, boolean failed);

   public void setByteBuffer(ByteBuffer byteBuffer)
   {
      mByteBuffer = byteBuffer;
   }
   
   
}
