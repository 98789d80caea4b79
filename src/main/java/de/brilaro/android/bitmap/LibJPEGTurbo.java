/*
 * Wraps a native JPEG library, loaded when the class initializes, and adds helpers that move
 * pixels between Android bitmaps or IBitmap objects and JPEG data. Every helper follows the same
 * order: get a handle from an init call, lock the target pixel memory, run one native call, then
 * release the lock and destroy the handle in nested finally blocks so both are freed even when the
 * native call throws. To decode a file, the code reads its dimensions through BitmapFactory, loads
 * the whole file into a direct buffer, and decodes it as RGBX into a new ARGB_8888 bitmap.
 * LIB_AVAILABLE records whether loading worked; none of the helpers check it.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.log.Log;
import de.brilaro.gplus.ImageOrientation;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class LibJPEGTurbo
{
   /**
    * Set once by the static initializer and false when loading threw, in which case any call into
    * a native method here fails.
    */
   public static final boolean LIB_AVAILABLE;


   /**
    * Pixel format ids passed as the pf argument of the native calls; NUMPF counts the eleven ids.
    */
   public static final int PF_RGB = 0;
   public static final int PF_BGR = 1;
   public static final int PF_RGBX = 2;
   public static final int PF_BGRX = 3;
   public static final int PF_XBGR = 4;
   public static final int PF_XRGB = 5;
   public static final int PF_GRAY = 6;
   public static final int PF_RGBA = 7;
   public static final int PF_BGRA = 8;
   public static final int PF_ABGR = 9;
   public static final int PF_ARGB = 10;

   public static final int NUMPF = 11;


   /**
    * Subsampling ids passed as jpegsubsamp; encodeFile always uses SAMP_422.
    */
   public static final int SAMP_444 = 0;
   public static final int SAMP_422 = 1;
   public static final int SAMP_420 = 2;
   public static final int SAMP_GRAY = 3;
   public static final int SAMP_440 = 4;
   public static final int NUMSAMP = 5;

   /**
    * Bit values combined into the flags argument; the helpers below pass only FLAG_FASTUPSAMPLE.
    */
   public static final int FLAG_BOTTOMUP = 2;
   public static final int FLAG_FORCEMMX = 8;
   public static final int FLAG_FORCESSE = 16;
   public static final int FLAG_FORCESSE2 = 32;
   public static final int FLAG_FORCESSE3 = 128;
   public static final int FLAG_FASTUPSAMPLE = 256;

   /**
    * Degree values compared against the rotation argument of decodeSize.
    */
   private static final int ORIENTATION_NORMAL = 0;
   private static final int ORIENTATION_ROTATE_180 = 180;
   private static final int ORIENTATION_ROTATE_90 = 90;
   private static final int ORIENTATION_ROTATE_270 = 270;

   private static final String NO_ASSOC_ERROR = "No JPEG image is associated with this instance";

   static
   {
      // Catching Throwable also catches link errors from a missing library, so class
      // initialization still completes with LIB_AVAILABLE false instead of failing.
      boolean loaded = true;
      try
      {
         System.loadLibrary("jpegturbo");
      }
      catch (Throwable e)
      {
         e.printStackTrace();
         loaded = false;
      }
      LIB_AVAILABLE = loaded;
   }

   /**
    * Each init call yields a handle that the helpers here always pass to destroy once their native
    * call is done.
    */
   public static native long initDecompress();
   public static native long initTransform();
   public static native long initCompress();
   public static native long destroy(long handle);

   public static native int decompressHeader(long handle, ByteBuffer src, int[] width, int[] height, int[] subsampling, int srcMemory, int destMemory, int[] colorspace, int[] orientation);
   public static JNINative.DirectBuffer transform(long handle, ByteBuffer src, int x, int y, int width, int height, boolean progressive, int pf, int rotation, int jpegutility, boolean tmp, String tmpDir)
   {
      // Wraps the buffer the native side allocated in a DirectBuffer for the caller.
      ByteBuffer bb = transformAndAllocate(handle, src, x,y,width,height, progressive, pf, rotation, jpegutility, tmp, tmpDir);

      return new JNINative.DirectBuffer(bb);
   }

   private static native ByteBuffer transformAndAllocate(long handle, ByteBuffer src, int x, int y, int width, int height, boolean progressive, int pf, int rotation, int jpegutility, boolean tmp, String tmpDir);
   public static native long transform(long handle, ByteBuffer src, ByteBuffer dest, int x, int y, int width, int height, boolean progressive, int pf, int rotation, int jpegutility, boolean tmp, String tmpDir);

   public static native int compress(long handle, ByteBuffer src, int width, int pitch, int height, int pf, ByteBuffer dest, int jpegsubsamp, int quality, int flags, int jpegutility, boolean tmp, String tmpfiledir);
   public static native int compressToFile(long handle, ByteBuffer src, int width, int pitch, int height, int pf, String file, int jpegsubsamp, int quality, int flags, int jpegutility, boolean tmp, String tmpDir);
   public static native void decompress(long handle, ByteBuffer src, ByteBuffer dest, int width, int pitch, int height, int pf, int flags, int jpegutility, boolean progressive, boolean tmp, boolean rsifix, String tmpDir) throws IOException;

   public static JNINative.DirectBuffer readIntoMemory(String fname) throws IOException
   {
      final File f = new File(fname);
      final FileInputStream fin = new FileInputStream(f);
      try
      {
         // The buffer is sized to the file length, so the file is meant to fit in one direct
         // buffer.
         final JNINative.DirectBuffer bb = new JNINative.DirectBuffer(f.length());
         // A single channel read fills the buffer and advances its position; clearing it
         // afterwards puts the position back at 0 and the limit at capacity, so the decoder sees
         // the data from the start.
         fin.getChannel().read(bb.getByteBuffer());
         ((Buffer) bb.getByteBuffer()).clear();
         return bb;
      }
      finally
      {
         // Closing in finally releases the stream even when allocation or reading throws.
         fin.close();
      }
   }



   /**
    * Color space ids 0 and 1 both map to PF_RGBX and id 2 maps to PF_XRGB; any other id throws a
    * RuntimeException, so callers must hold bitmaps in one of those three spaces.
    */
   public static int getLibJPEGPF(IBitmap buffer)
   {
      int libJPEGPF;
      // maps the IBitmap color space ids to the libjpeg-turbo pixel formats
      switch (buffer.getColorSpace())
      {
         case 0:
            // fall through
         case 1:
            libJPEGPF = LibJPEGTurbo.PF_RGBX;
            break;
         case 2:
            libJPEGPF = LibJPEGTurbo.PF_XRGB;
            break;
         default:
            throw new RuntimeException("cannot map buffer colorspace " + buffer.getColorSpace()
                  + " to a libjpeg colorspace");
      }
      return libJPEGPF;
   }

   /**
    * Compress bitmap into file. Notice:
    * <ul>
    * <li>This implementation ignores CompressFormat, it always uses jpeg!</li>
    * </ul>
    */
   public static void encodeFile(Bitmap bmp, Bitmap.CompressFormat compresFormat, int quality, String fname) throws IOException
   {
      // The bitmap's compress format is not used; the output is always JPEG with 4:2:2
      // subsampling.
      final WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
      long handle = LibJPEGTurbo.initCompress();
      try
      {
         // Locking happens inside the handle's try, so the handle is destroyed even if locking
         // throws.
         buffer.lockPixels();
         try
         {
            final ByteBuffer bb = buffer.getPixels();
            // The pitch is the buffer's real row byte count rather than width times four, so rows
            // with padding are read at the right offsets.
            LibJPEGTurbo.compressToFile(handle, bb, buffer.getWidth(), buffer.getRowBytes(), buffer.getHeight(),
                  getLibJPEGPF(buffer), fname, LibJPEGTurbo.SAMP_422,
                  quality, LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0, false, "");
         }
         finally
         {
            buffer.unlockPixels();
         }
      }
      finally
      {
         LibJPEGTurbo.destroy(handle);
      }

   }

   public static Bitmap decodeFile(String fname) throws IOException
   {
      // Passing rotation 0 keeps the width and height exactly as stored in the file.
      final Dimension bs = LibJPEGTurbo.decodeSize(fname, 0);
      final JNINative.DirectBuffer db = LibJPEGTurbo.readIntoMemory(fname);
      final ByteBuffer src = db.getByteBuffer();
      // ARGB_8888 uses four bytes per pixel, which matches the pitch computed below; a width of
      // 640 gives a pitch of 2560.
      final Bitmap bmp = Bitmap.createBitmap(bs.getWidth(), bs.getHeight(), Bitmap.Config.ARGB_8888);
      final WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
      buffer.lockPixels();
      try
      {

         long handle = LibJPEGTurbo.initDecompress();
         try
         {
            LibJPEGTurbo.decompress(handle, src, buffer.getPixels(), 0, bs.getWidth() * 4, 0,
                  LibJPEGTurbo.PF_RGBX,
                  LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0, true, false, false, "");
         }
         finally
         {
            // The handle is destroyed before the pixels are unlocked because its finally block
            // sits inside the lock's try.
            LibJPEGTurbo.destroy(handle);
         }
      }
      finally
      {
         buffer.unlockPixels();
      }

      return bmp;
   }

   /**
    * The caller must pass the encoded image's real width and height, because both the bitmap size
    * and the pitch come from them.
    */
   public static Bitmap decodeJpeg(ByteBuffer src, int width, int height) throws IOException
   {
      final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      final WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
      Log.d(LibJPEGTurbo.class, "before lock");
      buffer.lockPixels();
      Log.d(LibJPEGTurbo.class, "after lock");
      try
      {

         long handle = LibJPEGTurbo.initDecompress();
         try
         {
            LibJPEGTurbo.decompress(handle, src, buffer.getPixels(), 0, width * 4, 0,
                  LibJPEGTurbo.PF_RGBX,
                  LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0, true, false, false, "");
         }
         finally
         {
            LibJPEGTurbo.destroy(handle);
         }
      }
      finally
      {
         buffer.unlockPixels();
      }

      return bmp;
   }

   /**
    * The pitch is bmp.getWidth() times four, which assumes the IBitmap stores four bytes per
    * pixel.
    */
   public static void decodeJpegAsIBitmap(ByteBuffer src, IBitmap bmp) throws IOException
   {
      Log.d(LibJPEGTurbo.class, "before lock");
      ByteBuffer bb = bmp.lockData();
      Log.d(LibJPEGTurbo.class, "after lock");

      try
      {

         long handle = LibJPEGTurbo.initDecompress();
         try
         {
            LibJPEGTurbo.decompress(handle, src, bb, 0, bmp.getWidth() * 4, 0,
                  LibJPEGTurbo.PF_RGBX,
                  LibJPEGTurbo.FLAG_FASTUPSAMPLE, 0, true, false, false, "");
         }
         finally
         {
            LibJPEGTurbo.destroy(handle);
         }
      }
      finally
      {
         // The same buffer returned by lockData is handed back to unlockData.
         bmp.unlockData(bb);
      }


   }

   /**
    * Reads the image size, swapping width and height if the given rotation is 90 or 270 degrees.
    */
   @Deprecated
   public static Dimension decodeSize(String file, int rotation) throws IOException
   {
      BitmapFactory.Options dops = new BitmapFactory.Options();
      // Only the header bounds are read, so no pixel memory is allocated.
      dops.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file, dops);
      // A width or height of zero or less means the header could not be read, and that is reported
      // as a decode exception.
      if (dops.outHeight <=0 || dops.outWidth <= 0)
      {
         throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image size " + file, file);
      }
      // A 4000 by 3000 image with rotation 90 or 270 gives Dimension(3000, 4000); 0, 180 and any
      // other value keep the original order.
      switch (rotation)
      {
         case ORIENTATION_ROTATE_90:
            // fall through
         case ORIENTATION_ROTATE_270:
            return new Dimension(dops.outHeight,dops.outWidth);
         case ORIENTATION_NORMAL:
            // fall through
         default:
            return new Dimension(dops.outWidth,dops.outHeight);
      }
   }

   /**
    * Returns the image orientation in degrees. If any exception occurs, 0 is returned
    */
   @Deprecated
   public static int getEXIFOrientation(String file)
   {
      // Any failure while reading the orientation is logged, and 0 is returned, so an unreadable
      // file is treated as unrotated.
      try
      {
         ImageOrientation orientation = ImageOrientation.decodeFromImage(file);
         return orientation.getDegree();
      }
      catch(Exception ignored)
      {
         Log.w(LibJPEGTurbo.class, "failed to load exif from ", file);
      }
      return 0;
   }
}
