/*
 * Adapts the shared bitmap factory to Android, converting between IBitmap objects (mostly
 * WDYBitmapBuffer) and platform Bitmaps for decoding, encoding, creating, copying and converting
 * images. A decode goes from decode to decodeFileAndroid, which reads the image header for its
 * size, lets BitmapFactory subsample the file, and then calls createBitmap to reach the exact
 * target size and rotation before wrapping the result. Encoding turns the IBitmap back into a
 * Bitmap through convert and compresses it to a file. The memory budget fields are static, so
 * every instance shares them, and setMaxBytesAllowed replaces them.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import de.brilaro.android.core.api.API10;
import de.brilaro.android.core.api.API11;
import de.brilaro.android.core.api.APIAbstractionLayer;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.gplus.ImageOrientation;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;
import de.brilaro.graphics.internal.DefaultBitmapFactoryImpl;
import de.brilaro.graphics.internal.DefaultBitmapImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * use {@link de.brilaro.graphics.BitmapFactoryFactory#getInstance()}
 */
@Deprecated
public class BitmapFactoryAndroid extends DefaultBitmapFactoryImpl {
   private static final boolean DEBUG = false;
   /**
    * Starts at half of the VM's maximum heap, in KB; with a 256 MB heap that is 268435456 / 1024 *
    * 0.5 = 131072.
    */
   private static int mMaxKBytesAllowed = (int) (Runtime.getRuntime().maxMemory() / 1024 * 0.5F);
   /**
    * Stays null until setMaxBytesAllowed is first called.
    */
   private static Semaphore mMemoryLock;
   private boolean mSwappingEnabled;
   private String mSwappingFilePattern;


   public BitmapFactoryAndroid() {
      mSwappingEnabled = true;
      Log.d("BitmapFactoryAndroid", "BitmapFactoryAndroid loaded");

      // The path keeps its %d placeholder, so it is a format pattern rather than a real file name.
      File swapFile = new File(Environment.getExternalStorageDirectory(), "data%d.swap");
      mSwappingFilePattern = swapFile.getAbsolutePath();
   }

   /**
    * Converts bytes to whole KB and gives the semaphore one permit per KB, so 10485760 bytes
    * yields 10240 permits. Each call builds a new semaphore, so permits held on the old one are
    * not carried over.
    */
   public static void setMaxBytesAllowed(long count) {
      mMaxKBytesAllowed = (int) (count / 1024);
      mMemoryLock = new Semaphore(mMaxKBytesAllowed);
   }

   /**
    * Throws ClassCastException if the registered factory is not a BitmapFactoryAndroid.
    */
   public static BitmapFactoryAndroid getInstance() {
      return (BitmapFactoryAndroid) BitmapFactoryFactory.getInstance().getBitmapFactory();
   }

   /**
    * Only WDYBitmapBuffer instances can be turned into platform Bitmaps; any other IBitmap throws
    * NotYetImplementedException.
    */
   public static Bitmap convert(IBitmap bitmap) {

      if (bitmap instanceof WDYBitmapBuffer) {
         return WDYBitmapBuffer.createAndroidBitmap((WDYBitmapBuffer) bitmap);
      }

      throw new NotYetImplementedException();
   }

   /**
    * Returns null for a .jpg or .jpeg extension in any letter case, and otherwise the upper-cased
    * extension. A path shorter than 4 characters or without a dot comes back unchanged, so "abc"
    * returns "abc" and "x.png" returns "PNG".
    */
   private String isFileFormatSupported(String path) {
      if (path.length() < 4)
         return path;
      int idx = path.lastIndexOf(".");
      if (idx < 0) {
         return path;
      }

      String lowExtension = path.substring(idx + 1).toUpperCase();
      if (lowExtension.equals("JPG")) {
         return null;
      }

      if (lowExtension.equals("JPEG")) {
         return null;
      }

      return lowExtension;
   }

   @Override
   public IBitmap decode(String path, int maxSize) throws IOException {
      // Passes null scale options, which decodeFileAndroid replaces with ScaleOptions.none(), and
      // turns orientation correction off.
      return decode(path, null, 1, false);
   }

   @Override
   public WDYBitmapBuffer decode(String path, ScaleOptions scaleOptions, int decodeFlags, final boolean orientationCorrection) throws IOException {
      return decodeFileAndroid(path, scaleOptions, orientationCorrection);
   }

   /**
    * Swaps width and height only for quarter turns: 4000x3000 at 90 degrees becomes 3000x4000,
    * while 0 and 180 return the same object.
    */
   private Dimension getRotatedSize(Dimension d, int rotDeg) {
      if (rotDeg == 90 || rotDeg == 270) {
         return new Dimension(d.getHeight(), d.getWidth());
      } else {
         return d;
      }
   }

   /**
    * When a resize is needed, the input is destroyed and a new buffer is returned, so callers must
    * not touch data afterwards; when the size already matches, the same instance comes back.
    */
   private WDYBitmapBuffer fineScale(WDYBitmapBuffer data, int dstWidth, int dstHeight, boolean debug) {
      if (data.getWidth() != dstWidth || data.getHeight() != dstHeight) {
         WDYBitmapBuffer android = GraphicOperations.scale(data, dstWidth, dstHeight, true, debug);
         data.destroy();

         return android;
      } else {
         return data;
      }
   }
   /**
    * Copies a region of source into a new Bitmap, applying the optional matrix. For an immutable
    * source with the full region and no real transform, it returns source itself, so callers must
    * check identity before recycling the original.
    */
   public static Bitmap createBitmap(Bitmap source, final int x, final int y, final int width,
                                     final int height, final Matrix m, final boolean filter) {
      Bitmap bitmap = null;
      if (x + width > source.getWidth()) {
         throw new IllegalArgumentException("x + width must be <= bitmap.width()");
      }

      if (y + height > source.getHeight()) {
         throw new IllegalArgumentException("y + height must be <= bitmap.height()");
      }

      // check if we can just return our argument unchanged
      if (!source.isMutable() && x == 0 && y == 0 && width == source.getWidth()
              && height == source.getHeight() && (m == null || m.isIdentity())) {
         return source;
      }

      final Canvas canvas = new Canvas();
      final Rect srcR = new Rect(x, y, x + width, y + height);
      final RectF dstR = new RectF(0, 0, width, height);
      Paint paint = null;

      if (m == null || m.isIdentity()) {
         bitmap = Bitmap.createBitmap(width, height, source.getConfig());
         if (bitmap == null) {
            throw new OutOfMemoryError("android was not able to create a bitmap with " + width + "*" + height);
         }
      } else {
         final boolean transformed = !m.rectStaysRect();
         // bounds of the transformed destination, used for the target size and the canvas offset
         final RectF deviceR = new RectF();
         // With a 90 degree rotation, the 100x50 rectangle (0,0,100,50) maps to (-50,0,0,100).
         // That gives a 50x100 target, and the translate by (50,0) below moves the drawing back
         // into view.
         m.mapRect(deviceR, dstR);
         final int neww = Math.round(deviceR.width());
         final int newh = Math.round(deviceR.height());
         bitmap = Bitmap.createBitmap(neww, newh, source.getConfig());
         if (bitmap == null) {
            throw new OutOfMemoryError("android was not able to create a bitmap with " + neww + "*" + newh);
         }
         // Areas the rotated image does not cover, and any source transparency, must start out
         // transparent rather than with uninitialized pixels.
         if (transformed || source.hasAlpha())
            bitmap.eraseColor(Color.TRANSPARENT);
         canvas.translate(-deviceR.left, -deviceR.top);
         canvas.concat(m);
         paint = new Paint();
         paint.setFilterBitmap(filter);
         // Only rotations that are not multiples of 90 degrees produce slanted edges that need
         // anti-aliasing.
         if (!m.rectStaysRect()) {
            paint.setAntiAlias(true);
         }
      }

      bitmap.setDensity(source.getDensity());
      canvas.setBitmap(bitmap);
      canvas.drawBitmap(source, srcR, dstR, paint);

      return bitmap;
   }

   private WDYBitmapBuffer decodeFileAndroid(String path, ScaleOptions scaleOptions, final boolean orientationCorrection) throws IOException {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Gives the decoder a 16 KB scratch buffer instead of letting it allocate its own.
      options.inTempStorage = new byte[16 * 1024];
      if (scaleOptions == null) {
         scaleOptions = ScaleOptions.none();
      }

      // These options exist only from API 10 and API 11 on, so they are set through the
      // version-specific wrappers.
      if (APIAbstractionLayer.SDK_CURRENT >= 10) {
         API10.BitmapOptions_setInPreferQualityOverSpeed(options, true);
      }

      if (APIAbstractionLayer.SDK_CURRENT >= 11) {
         API11.BitmapOptions_inMutable(options, true);
      }
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;

      // scale mode -1: no rescaling wanted; without orientation correction decode directly
      if (scaleOptions.getScaleMode() == -1 && !orientationCorrection) {
         Bitmap bitmap = BitmapFactory.decodeFile(path, options);
         if (bitmap == null) {
            throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image " + path, path);
         }
         return WDYBitmapBuffer.createBitmapBuffer(bitmap);
      }

      // Reads only the stored dimensions, ignoring orientation, so the target size below is
      // computed in unrotated coordinates.
      Dimension is_size = decodeBitmapSize(path, false);


      Dimension size = Dimension.calculateSize(is_size, scaleOptions);
      // Takes the larger of the width and height ratios and truncates it, so a ratio of 2.7
      // becomes 2. A result of 0 or less becomes 1, which means no subsampling. BitmapFactory may
      // round the sample size further, so the decoded size is only approximate and is corrected
      // below.
      int scale = (int) Math.max(size.getScaleWidth(is_size), size.getScaleHeight(is_size));
      options.inSampleSize = scale <= 0 ? 1 : scale;

      Bitmap b = BitmapFactory.decodeFile(path, options);
      if (b == null) {
         throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image " + path, path);
      }

      // A decoded bitmap with an unknown config cannot be handled by the later steps, so it is
      // rejected.
      if (b.getConfig() == null) {
         throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode config of image " + path, path);
      }

      int degree;
      if (orientationCorrection) {
         try {
            // Any failure while reading the orientation, not only an IOException, falls back to no
            // rotation.
            degree = ImageOrientation.decodeFromImage(path).getDegree();
         } catch (Throwable e) {
            degree = 0;
            e.printStackTrace();
         }
      } else {
         degree = 0;
      }
      if (degree < 0) {

         // Normalizes negative angles, so -90 becomes 270.
         degree = 360 + degree;
      }

      if (degree != 0 || (b.getWidth() != size.getWidth() || b.getHeight() != size.getHeight())) {
         float sw = ((float) size.getWidth()) / ((float) b.getWidth());
         float sh = ((float) size.getHeight()) / ((float) b.getHeight());
         Matrix matrix = new Matrix();
         // Because preScale multiplies on the right, points are scaled first and rotated second. A
         // 2000x1500 decode with a 1000x750 target at 90 degrees gets sw = sh = 0.5 and ends up
         // 750x1000.
         matrix.preRotate(degree);
         matrix.preScale(sw, sh);

         Bitmap orig = b;
         b = createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), matrix, true);

         // The original is recycled only if createBitmap actually made a new bitmap.
         if (b != orig) {
            orig.recycle();
         }

         return WDYBitmapBuffer.createBitmapBuffer(b);
      } else {
         return WDYBitmapBuffer.createBitmapBuffer(b);
      }
   }

   @Override
   public void blit(IBitmap src, de.brilaro.core.graphics.Rect srcRect, IBitmap dst, int dstX, int dstY) {
      GraphicOperations.RGBA8888_blit(src, srcRect, dst, dstX, dstY);
   }

   @Override
   public Dimension decodeBitmapSize(String data, boolean readOrientation) throws IOException {
      // Converts the decoder's Dimension type into the core Dimension type that the factory
      // interface uses.
      de.brilaro.gplus.Dimension d = de.brilaro.gplus.Dimension.decodeFromImage(data, readOrientation);
      return new Dimension(d.getWidth(), d.getHeight());
   }

   @Override
   public void copy(IBitmap from, IBitmap to) {
      WDYBitmapBuffer.copy(from, to);
   }

   @Override
   public WDYBitmapBuffer copy(IBitmap from) {
      // A WDYBitmapBuffer copies itself; any other IBitmap gets a new buffer with the same size
      // and color space, which is then filled pixel by pixel.
      if (from instanceof WDYBitmapBuffer) {
         return ((WDYBitmapBuffer) from).copy();
      }

      WDYBitmapBuffer bbnew = WDYBitmapBuffer.createBitmapBuffer(from.getWidth(), from.getHeight(), from.getColorSpace(), true);
      WDYBitmapBuffer.copy(from, bbnew);
      return bbnew;
   }

   @Override
   public void encode(IBitmap src, String path, IBitmapFactory.Format format, int quality) throws IOException {
      encodeFileAndroid(src, path, format, quality);
   }

   private void encodeFileAndroid(IBitmap src, String path, IBitmapFactory.Format format, int quality) throws IOException {
      Bitmap bitmap = convert(src);
      switch (format) {
         case JPG:
            // For JPG and PNG the stream is always closed, even when compress throws. Other
            // formats write nothing.
            FileOutputStream fos = new FileOutputStream(path);
            try {
               bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            } finally {
               fos.close();
            }
            break;
         case PNG:
            fos = new FileOutputStream(path);
            try {
               // PNG is lossless, so Bitmap.compress ignores quality here.
               bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            } finally {
               fos.close();
            }
            break;
         default:
            break;
      }
      // convert can return the Bitmap that backs the IBitmap, so it is not recycled here.
   }

   @Override
   public IBitmap create(int width, int height, int colorSpace, int bufferKind) {

      switch (bufferKind) {
         case 0:
            // buffer in native memory
            int nbytes = (width * height) * DefaultBitmapImpl.getBitsPerPixel(colorSpace) / 8;
            return WDYBitmapBuffer.createBitmapBuffer(width, height, colorSpace, new JNINative.DirectBuffer(nbytes));
         case 2:
            // The ByteBuffer is sized for the whole image.
            return new DefaultBitmapImpl(2, width, height, colorSpace, java.nio.ByteBuffer.allocate((width * height) * DefaultBitmapImpl.getBitsPerPixel(colorSpace) / 8));
         case 1:
            // platform bitmap
            if (colorSpace == 1 || colorSpace == 0) {
               Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
               if (bitmap == null) {
                  throw new OutOfMemoryError("was not able to allocate a bitmap " + width + "x" + height + "@" + Bitmap.Config.ARGB_8888);
               }
               return WDYBitmapBuffer.createBitmapBuffer(bitmap);
            } else {
               throw new RuntimeException("platform image only supported for rgba8888 datatypes");
            }
         case 3:
            // Same heap allocation as kind 2, but tagged with kind 3.
            return new DefaultBitmapImpl(3, width, height, colorSpace, java.nio.ByteBuffer.allocate((width * height) * DefaultBitmapImpl.getBitsPerPixel(colorSpace) / 8));
         default:
            throw new RuntimeException("unkown hint " + bufferKind);
      }
   }

   @Override
   public <PlatformImage> PlatformImage createPlatformBitmap(IBitmap src, Class<PlatformImage> platformImageClazz) {
      Bitmap bitmap;
      if (src == null) return null;

      if (src.getColorSpace() == 1 || src.getColorSpace() == 0) {

         if (platformImageClazz == Bitmap.class) {
            // Only the exact WDYBitmapBuffer class is wrapped cheaply; subclasses and other
            // implementations take the copying path below.
            if (src.getClass() == WDYBitmapBuffer.class) {
               return (PlatformImage) WDYBitmapBuffer.createAndroidBitmap((WDYBitmapBuffer) src);
            }
            de.brilaro.core.log.Log.w(getClass(), "you probably expected a cheap operation, however this createPlatformBitmap was expensive");
            ByteBuffer data = src.lockData();
            try {
               // Resets the position to 0 so copyPixelsFromBuffer reads from the start of the
               // pixel data; the finally block always unlocks the buffer, even if allocation
               // fails.
               data.clear();
               bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
               bitmap.copyPixelsFromBuffer(data);
               return (PlatformImage) bitmap;
            } finally {
               src.unlockData(data);
            }
         } else {
            throw new RuntimeException("only Bitmap supported");
         }
      } else {
         throw new RuntimeException("the colorspace is unsupported to wrap: " + src.getColorSpace());
      }

   }

   @Override
   public void copy(byte[] buffer, IBitmap to) {
      // The array must match the bitmap's buffer size exactly; partial copies are rejected before
      // the buffer is locked.
      if (buffer.length != to.getBufferSize()) {
         throw new IllegalArgumentException("src buffer size does not match bitmap buffer size: " + buffer.length + " vs " + to.getBufferSize());
      }

      ByteBuffer dst = to.lockData();
      try {
         JNINative.copyArrayToByteBuffer(buffer, 0, dst, 0, buffer.length);
      } finally {
         to.unlockData(dst);
      }
   }

   @Override
   public void convert(IBitmap src, IBitmap dst) {
      // color space 40 is YUV420p2, handled natively when converting to rgba8888
      if (src.getColorSpace() == 40 && (dst.getColorSpace() == 1 || dst.getColorSpace() == 0)) {
         GraphicOperations.YUV420P2_To_RGBA8888(src, dst);
      } else {
         // Every other pairing of color spaces uses the shared default conversion.
         super.convert(src, dst);
      }
   }
}
