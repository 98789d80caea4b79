/*
 * Makes tilted thumbnails that keep the image's aspect ratio. It decodes the file bounded by the
 * larger of width and height, each less 36, and draws a 2 px black outline along its edges. It
 * then draws the image rotated by a random angle below 10 degrees, centered in a bitmap 36 px
 * larger in each dimension. mRotLeft flips on every call, so consecutive results tilt in opposite
 * directions.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

/**
 * This BitmapProvider will get you a scaled bitmap, retaining the original ratio having a black
 * border so that it is rotatable
 * 
 */
public class BP_RotatedRectInside implements BitmapProvider
{
   public static final int   ID                = 484451;
   private static final int  MAX_THUMBNAIL_ROT = 10;
   private boolean           mRotLeft          = false;
   private String            mCfgHash;
   private int               mWidth;
   private int               mHeight;
   private final int         mMaxSize;


   public BP_RotatedRectInside( int width, int height )
   {
      mWidth = width;
      mHeight = height;
      mCfgHash = "" + mWidth + mHeight;
      // Width 200 and height 150 give max(164, 114) = 164, the same bound used for decoding.
      mMaxSize = Math.max( mWidth - ( 18 * 2 ), mHeight - ( 18 * 2 ) );
   }


   public Bitmap getBitmap( BitmapPool pool, File file )
      throws Exception
   {
      Paint b = new Paint();
      b.setColor( 0xFFAAAAAA );

      Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );
      paint.setFilterBitmap( true );
      paint.setAntiAlias( true );
      paint.setDither( true );
      paint.setColor( Color.BLACK );
      paint.setStrokeWidth( 2 );

      // determine size to west
      int mAvailableWidth = mWidth - ( 2 * ( 18 ) );
      int mAvailableHeight = mHeight - ( 2 * ( 18 ) );

      // The larger of the two reduced sides is passed as both bounds, so the decode is limited by
      // one square size.
      IBitmap bmp = BitmapFactoryFactory.getInstance().getBitmapFactory().decode( file.getAbsolutePath(), new ScaleOptions( 2, Math.max( mAvailableWidth, mAvailableHeight ), Math.max( mAvailableWidth, mAvailableHeight ) ), 1, true );
      Bitmap tmp = BitmapFactoryFactory.getInstance().getBitmapFactory().createPlatformBitmap( bmp, Bitmap.class );
      Bitmap res = null;
      Canvas cv2 = new Canvas( tmp );

      // add border
      int w = tmp.getWidth();
      int h = tmp.getHeight();

      // The four lines trace the bitmap's edges with a 2 px stroke centered on them, so only part
      // of each line falls inside the bitmap.
      cv2.drawLine( 0, 0, w, 0, paint );
      cv2.drawLine( 0, h, w, h, paint );
      cv2.drawLine( 0, 0, 0, h, paint );
      cv2.drawLine( w, 0, w, h, paint );

      float rot = 0;
      if ( mRotLeft )
         rot = (float) ( -MAX_THUMBNAIL_ROT * Math.random() );
      else
         rot = (float) ( MAX_THUMBNAIL_ROT * Math.random() );
      mRotLeft = !mRotLeft;

      // The 36 px of padding gives 18 px on each side for the corners of the tilted image.
      res = Bitmap.createBitmap( tmp.getWidth() + 36, tmp.getHeight() + 36, Bitmap.Config.ARGB_8888 );
      Canvas cv = new Canvas( res );
      // Rotating about the center and then drawing tmp centered makes the image tilt around its
      // own middle.
      cv.rotate( rot, res.getWidth() / 2, res.getHeight() / 2 );
      cv.drawBitmap( tmp, res.getWidth() / 2 - tmp.getWidth() / 2, res.getHeight() / 2 - tmp.getHeight() / 2, paint );
      // tmp has been copied into res and is freed here; the caller owns res.
      tmp.recycle();

      return res;
   }


   public int getLongestQuadraticSize()
   {
      return mMaxSize;
   }


   public String getVersion()
   {
      return mCfgHash;
   }

}
