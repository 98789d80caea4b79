/*
 * Bridges Android bitmaps and a native JPEG library that is loaded when the class initializes. It
 * exposes the raw native entry points and adds helpers that encode a bitmap to a file and decode a
 * JPEG into a new ARGB_8888 bitmap. The helpers pair every native init call with destroy and every
 * lockPixels with unlockPixels in finally blocks, so handles and locks are released even when a
 * native call or the pixel-format mapping throws. Decoding takes the image size from Android's
 * BitmapFactory before the native decoder writes straight into the locked bitmap pixels. Whole
 * files are read into direct buffers that native code can address.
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

public class LibJpeg
{
   /**
    * True only when the native library loaded; if it is false, any native method below fails with
    * UnsatisfiedLinkError when called.
    */
   public static final boolean LIB_AVAILABLE;

   /**
    * Rotation angles in degrees; decodeSize only treats 90 and 270 specially, and every other
    * value keeps width and height as stored.
    */
   private static final int   ORIENTATION_NORMAL       = 0;
   private static final int   ORIENTATION_ROTATE_90    = 90;
   private static final int   ORIENTATION_ROTATE_180   = 180;
   private static final int   ORIENTATION_ROTATE_270   = 270;

   static
   {
      // The temporary is needed because a final static field must be assigned exactly once, after
      // both the success and failure paths.
      boolean tmpAvail;
      try
      {
         System.loadLibrary( "jpegwdy" );
         tmpAvail = true;
      }
      catch( Throwable e )
      {
         e.printStackTrace();
         tmpAvail = false;
      }
      LIB_AVAILABLE = tmpAvail;
   }

   /**
    * Bit flags passed as the native flags argument, so they can be combined with bitwise OR.
    */
   public static final int FLAG_BOTTOMUP = 2; 
   public static final int FLAG_FORCEMMX = 8;
   public static final int FLAG_FORCESSE = 16;
   public static final int FLAG_FORCESSE2 = 32;
   public static final int FLAG_FORCESSE3 = 128;
   public static final int FLAG_FASTUPSAMPLE = 256;

   /**
    * Chroma subsampling codes for the subsamp argument; NUMSAMP is their count.
    */
   public static final int SAMP_444 = 0;
   public static final int SAMP_422 = 1;
   public static final int SAMP_420 = 2;
   public static final int SAMP_GRAY = 3;
   public static final int SAMP_440 = 4;
   public static final int NUMSAMP = 5;
   
   /**
    * Pixel format codes for the native pixel format arguments; NUMPF is their count.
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
   
   
   private static final String NO_ASSOC_ERROR = "No JPEG image is " + "associated with this instance";

   /**
    * Returns a native compressor handle, which must later be passed to destroy; encodeFile does
    * this in a finally block.
    */
   public static native long initCompress();
   public static native int compress( long instance, ByteBuffer srcbuf, int w, int pitch,
                                      int h, int pixelformat,
                                      ByteBuffer jpegbuf, int subsamp, int jpegqual, 
                                      int flags, int restarts, boolean optimize, String icc );
   public static native int compressToFile( long instance, ByteBuffer srcbuf, int w, int pitch,
                                      int h, int pixelformat,
                                      String path, int subsamp, int jpegqual, 
                                      int flags, int restarts, boolean optimize, String icc );
   /**
    * Returns a native decompressor handle, which must be released with destroy as the decode
    * helpers do.
    */
   public static native long initDecompress();
   public static native int decompressHeader( long id, ByteBuffer jpegImage, int[] widths, int[] heights, int[] bitDepths, int flags, int colorspace, int[] color_channels, int[] sync );
   public static native void decompress( long id, ByteBuffer jpegImage, ByteBuffer destBuffer, int bitDepth, int dstsize, int flags, int pixelFormat, int stride, int headroom, boolean scalingAllowed, boolean dct, boolean mips_done, String icc ) throws IOException;
   public static native long initTransform();
   public static native long transform( long id, ByteBuffer jpegSrcImage, ByteBuffer jpegDstImage, int width, int height, int pixelfmt, int mips, boolean flip, int mips_done, int flags, int quality, boolean optimize, String icc );
   /**
    * Allocates the output buffer natively and returns it; it is private so callers go through the
    * wrapping transform overload below.
    */
   private static native ByteBuffer transformAndAllocate( long id, ByteBuffer jpegSrcImage, int width, int height, int pixelfmt, int mips, boolean flip, int flags, int quality, int mips_done, boolean optimize, String icc );
   public static native long destroy (long id);
   
   /**
    * Same arguments as transformAndAllocate, in the same order; the only added step is wrapping
    * the returned buffer in JNINative.DirectBuffer.
    */
   public static JNINative.DirectBuffer transform (long instance, 
      ByteBuffer jpegSrcImage, 
      int width, 
      int height,      
      int pixelfmt, 
      int mips, 
      boolean flip,
      int flags,
      int quality,
      int mips_done, 
      boolean optimize, 
      String icc )
   {
      ByteBuffer buffer = transformAndAllocate( 
            instance, 
            jpegSrcImage, 
            width, 
            height, 
            pixelfmt, 
            mips, 
            flip, 
            flags, 
            quality, 
            mips_done, 
            optimize, 
            icc );
    
      return new JNINative.DirectBuffer( buffer );
   }
   
   /** 
    * Reads a whole jpeg file into a direct byte buffer to have "zero-copy" mapping
    * @param file path of the file to read
    */
   public static JNINative.DirectBuffer readIntoMemory( String file ) throws IOException
   {
      File f = new File( file );
      FileInputStream in = new FileInputStream( f );
      
      try
      {
         // The buffer is sized from the file length, so the whole file is meant to fit in one
         // direct buffer.
         JNINative.DirectBuffer buffer = new JNINative.DirectBuffer( f.length() );
         // The channel read advances the buffer's position; the clear that follows resets position
         // to 0 and limit to capacity so native readers start at the first byte. The Buffer cast
         // binds that call to Buffer.clear().
         in.getChannel().read( buffer.getByteBuffer());
         ((Buffer) buffer.getByteBuffer()).clear();
         return buffer;
      }
      finally
      {
         in.close();
      }
   }
   
   public static int getLibJPEGPF (IBitmap bitmap)
   {
     
      // Colorspaces 0 and 1 both map to PF_RGBX and 2 maps to PF_XRGB; any other value throws,
      // which aborts encodeFile before compression.
      switch( bitmap.getColorSpace() )
      {
         case 0:
            return PF_RGBX;
         case 1:
            return PF_RGBX;
         case 2:
            return PF_XRGB;
         default:
            throw new RuntimeException( "cannot map buffer colorspace " + bitmap.getColorSpace() + " to a libjpeg colorspace" );
      }      
   }
   
   /**
    * Encodes the image into the given file, using turbojpeg.
    * @param image a valid image
    * @param format ignored, the output is always jpeg
    * @param jpgQ jpg quality
    * @param file existing or not existing file name
    * @throws IOException
    */
   public static void encodeFile (Bitmap image, Bitmap.CompressFormat format, int jpgQ, String file) throws IOException
   {
      // Wraps the bitmap so its pixel memory can be locked and handed to native code as a
      // ByteBuffer.
      WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer( image );
      
      
      // The handle is created before the try so the outer finally can always destroy it, even if
      // locking or compression throws.
      long ptr = LibJpeg.initCompress();
      
      try
      {
         buffer.lockPixels();
         try
         {
            ByteBuffer pixels = buffer.getPixels();
            // The pitch is the bitmap's row byte count rather than width times bytes per pixel, so
            // any row padding is respected; the output uses 4:2:2 subsampling, no restart markers
            // and no optimization.
            LibJpeg.compressToFile( ptr, pixels, buffer.getWidth(), buffer.getRowBytes(), buffer.getHeight(), getLibJPEGPF(buffer), file, LibJpeg.SAMP_422, jpgQ, LibJpeg.FLAG_FASTUPSAMPLE,0, false, "");
         }
         finally
         {
            buffer.unlockPixels();
         }         
      }
      finally
      {
         LibJpeg.destroy( ptr );
      }
      
   }
   
   /**
    * Decodes the given FULL JPEG image at its original size 
    * @param file path of the jpeg file
    * @return bitmap in native byteorder, ARGB_8888
    */
   public static Bitmap decodeFile( String file )
         throws IOException
   {
      // Rotation 0 keeps the stored orientation, so the bitmap is created with exactly the
      // dimensions recorded in the file.
      final Dimension dim = LibJpeg.decodeSize(file, 0 );
      final ByteBuffer socket = LibJpeg.readIntoMemory( file).getByteBuffer();
      
      // ARGB_8888 uses 4 bytes per pixel, which is why the stride is width times 4, for example
      // 1920 × 4 = 7680 bytes per row.
      Bitmap target = Bitmap.createBitmap( dim.getWidth(), dim.getHeight(), Bitmap.Config.ARGB_8888 );
      
      WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer( target );
      
      buffer.lockPixels();
      try
      {
         // The decompressor is created only after the lock succeeds and is destroyed in the inner
         // finally, before the pixels are unlocked.
         long id = LibJpeg.initDecompress();
         
         try
         {
            ByteBuffer out = buffer.getPixels();
            int stride = dim.getWidth() * 4;
            LibJpeg.decompress( id, 
                  socket, 
                  out, 
                  0, 
                  stride, 
                  0, 
                  LibJpeg.PF_RGBX,  // destination pixel format 
                  LibJpeg.FLAG_FASTUPSAMPLE, 
                  0, 
                  true, 
                  false, 
                  false, 
                  "");  // icc color profile
         }
         finally
         {
            LibJpeg.destroy( id );
         }
      }
      finally
      {
         buffer.unlockPixels();
      }

      // The pixels were written through the locked buffer, so the returned bitmap already holds
      // the decoded image.
      return target;
   }
   
   /**
    * Decodes the jpeg in the given buffer into a new bitmap of the given size.
    */
   public static Bitmap decodeJpeg(ByteBuffer jpeg, int width, int height) throws IOException
   {
      // The target is sized from the width and height arguments, not from the JPEG header.
      Bitmap target = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );      
      WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer( target );
      
      Log.d( LibJpeg.class, "before lock" );
      buffer.lockPixels();
      Log.d( LibJpeg.class, "after lock" );
      try
      {
         // Same lock, init, decompress, destroy, unlock sequence as decodeFile, but the JPEG comes
         // from the caller's buffer instead of a file.
         long id = LibJpeg.initDecompress();
         
         try
         {
            ByteBuffer out = buffer.getPixels();
            int stride = width * 4;
            LibJpeg.decompress( id, 
                  jpeg, 
                  out, 
                  0, 
                  stride, 
                  0, 
                  LibJpeg.PF_RGBX,  // destination pixel format 
                  LibJpeg.FLAG_FASTUPSAMPLE, 
                  0, 
                  true, 
                  false, 
                  false, 
                  "");  // icc color profile
         }
         finally
         {
            LibJpeg.destroy( id );
         }
      }
      finally
      {
         buffer.unlockPixels();
      }

      return target;
   }

   /**
    * Decodes only the size from the given jpg file
    * @param file path of the jpeg file
    * @param rotation 0, 90, 180, 270
    * @throws IOException
    */
   public static Dimension decodeSize( String file, int rotation ) throws IOException
   {
      // With inJustDecodeBounds set, BitmapFactory parses only the header into outWidth and
      // outHeight and allocates no pixels.
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file, opt);
      
      // A failed decode leaves the bounds non-positive, which is turned into a decode exception
      // carrying the file path.
      if(opt.outHeight <= 0 || opt.outWidth <= 0)
         throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image size " + file, file);
      
      // Quarter turns swap the axes, for example a 4000×3000 file with rotation 90 yields
      // Dimension(3000, 4000).
      if(rotation == ORIENTATION_ROTATE_90 || rotation == ORIENTATION_ROTATE_270)
         return new Dimension(opt.outHeight, opt.outWidth);
      else
         return new Dimension(opt.outWidth, opt.outHeight);
      
   }

   /**
    * Utility method which loads the image exif and decodes the orientation from it.If
    * nothing has been found, we assume 0 degree
    *
    * @return  The orientation in degree 0-360
    */
   public static int getEXIFOrientation(final String file ) 
   {
      // Any exception while reading EXIF is logged as a warning and the method falls through to 0
      // degrees.
      try
      {
         return ImageOrientation.decodeFromImage( file ).getDegree();
      }
      catch( Exception e )
      {
         final String filename = file;
         Log.w( LibJpeg.class, "failed to load exif from ", filename);
      }
      // to default left top
      return 0;
   }
      
}
