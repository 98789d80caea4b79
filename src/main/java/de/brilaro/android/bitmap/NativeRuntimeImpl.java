/*
 * Implements BitmapNative.NativeRuntime by forwarding memory allocation, freeing and copying to
 * JNINative statics, and memory mapping to the runtime returned by BitmapNative.getVMRuntime().
 * The constructor refuses to build an instance when the native library is unavailable, so every
 * method can call JNINative directly. The array-to-buffer copy and sub-buffer creation check
 * capacities before touching native memory.
 */
package de.brilaro.android.bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class NativeRuntimeImpl implements BitmapNative.NativeRuntime
{

   /**
    * Throws when JNINative.LIB_AVAIL is false, so code that creates this runtime must handle that
    * failure.
    */
   public NativeRuntimeImpl()
   {
      if (!JNINative.LIB_AVAIL)
         throw new RuntimeException("native library not available");
   }

   @Override
   public ByteBuffer malloc(long size)
   {
      return JNINative.malloc(size);
   }

   @Override
   public void free(ByteBuffer ptr)
   {
      JNINative.free(ptr);
   }

   @SuppressWarnings("deprecation")
   @Override
   public void munmap(MappedByteBuffer mapbuffer)
   {
      BitmapNative.getVMRuntime().munmap(mapbuffer);
   }

   @SuppressWarnings("deprecation")
   @Override
   public MappedByteBuffer map(FileChannel mFileChannel, FileChannel.MapMode mode, long start, long lenght) throws IOException
   {
      return BitmapNative.getVMRuntime().map(mFileChannel, mode, start, lenght);
   }

   @SuppressWarnings("deprecation")
   @Override
   public String toString()
   {
      // Joins the class name and the VM runtime's own description with a newline.
      return this.getClass().getName() + "\n" + BitmapNative.getVMRuntime().toString();
   }

   @Override
   public void copy(ByteBuffer src, ByteBuffer target)
   {
      JNINative.copy(src, target);
   }

   @Override
   public BitmapNative.ManagedByteBuffer alloc(long size)
   {
      // The returned JNINative.DirectBuffer serves as the ManagedByteBuffer.
      return new JNINative.DirectBuffer(size);
   }

   @Override
   public void copy(byte[] src, int srcoffset, BitmapNative.ManagedByteBuffer dst, int dstoffset, int length)
   {
      ByteBuffer dstbuffer = dst.getByteBuffer();
      // Example: a 10-byte source with srcoffset 4 and length 8 gives 12 > 10 and throws before
      // any copying.
      if ((srcoffset + length) > src.length)
         throw new RuntimeException("srcoffset and length " + srcoffset + "+" + length + " is exceeding source buffer capacity " + src.length);

      if ((dstoffset + length) > dst.getByteBuffer().capacity())
         throw new RuntimeException("dstoffset and length " + dstoffset + "+" + length + " is exceeding destination buffer capacity " + dstbuffer.capacity());

      JNINative.copyArrayToByteBuffer(src, srcoffset, dstbuffer, dstoffset, length);
   }

   @Override
   public BitmapNative.ManagedByteBuffer subByteBuffer(BitmapNative.ManagedByteBuffer ptr, int coffset, int length)
   {
      // Example: capacity 100, coffset 90 and length 20 gives 110 > 100 and throws.
      if ((coffset + length) > ptr.getByteBuffer().capacity())
         throw new RuntimeException("coffset and length " + coffset + "+" + length + " is exceeding source buffer capacity " + ptr.getByteBuffer().capacity());

      // Only a direct buffer has a native data address, which the pointer arithmetic below depends
      // on.
      if (!ptr.getByteBuffer().isDirect())
         throw new RuntimeException("can currently only subbuffer a direct buffer");

      // The sub-buffer is built from the parent's native data address plus coffset, so it covers
      // parent bytes coffset through coffset + length − 1.
      ByteBuffer sub = JNINative.getByteBuffer(JNINative.getByteBufferDataPointer(ptr.getByteBuffer()) + coffset, length);
      return new JNINative.DirectBuffer(sub, false);
   }

   @Override
   public void copy(ByteBuffer src, int srcoffset, ByteBuffer dst, int dstoffset, int length)
   {
      JNINative.copyDirectByteBuffer2(src, srcoffset, dst, dstoffset, length);
   }

   @Override
   public void copy(ByteBuffer src, int srcoffset, byte[] dst, int dstoffset, int length)
   {
      JNINative.copyDirectByteBuffer3(src, srcoffset, dst, dstoffset, length);
   }

}
