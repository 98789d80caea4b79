/*
 * Makes tilted polaroid thumbnails. It decodes the file scaled to the inner square size and
 * converts it to a platform Bitmap. It then passes that bitmap to BP_Generic.Polaroid with a
 * bottom-right shadow and room for rotation. mRotLeft is flipped on every call, so successive
 * thumbnails tilt in opposite directions by a random angle below MAX_THUMBNAIL_ROT degrees.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

/**
 * This BitmapProvider will fetch you thumbnails drawn as a slightly rotated polaroid with a
 * shadow
 * 
 */
public class BP_QuadraticPolaroid implements BitmapProvider
{
   private static final boolean DEBUG                = true;
   public static final int      ID                   = 5462433;
   private static final int     MAX_THUMBNAIL_ROT    = 6;

   private boolean              mRotLeft             = false;

   private String               mCfgHash;
   private int                  mMaxQuadraticSize;
   private final int            mSizeShadow;
   private final int            mSizeBorder;
   private final int            mAdditionalRotSpace;


   /**
    * Constructor of the {@link BP_QuadraticPolaroid}
    */
   public BP_QuadraticPolaroid( int total, int shadow, int border )
   {
      // Rotation room is four shadow widths, taken out of the total. With total 200 and shadow 5
      // this is 20, leaving 180 for the image, and a 180 px decode comes back as a 200 px square.
      mAdditionalRotSpace = shadow * 4;
      mMaxQuadraticSize = total - mAdditionalRotSpace;

      mSizeShadow = shadow;
      mSizeBorder = border;
      // The three values are concatenated as text: 200, 5 and 5 give "20055".
      mCfgHash = "" + total + shadow + border;
   }


   /**
    * Getter for the quadratic size of the image without the space reserved for rotation
    * 
    * @return the quadratic size
    */
   public int getQuadraticDimension()
   {
      return mMaxQuadraticSize;
   }


   public Bitmap getBitmap( BitmapPool pool, File file )
      throws Exception
   {
      IBitmap bmp = BitmapFactoryFactory.getInstance().getBitmapFactory().decode( file.getAbsolutePath(), new ScaleOptions( 3, mMaxQuadraticSize, mMaxQuadraticSize ), 1, true );
      Bitmap pBmp = BitmapFactoryFactory.getInstance().getBitmapFactory().createPlatformBitmap( bmp, Bitmap.class );

      float rot = 0;
      if ( mRotLeft )
         rot = (float) ( -MAX_THUMBNAIL_ROT * Math.random() );
      else
         rot = (float) ( MAX_THUMBNAIL_ROT * Math.random() );

      mRotLeft = !mRotLeft;

      // Passing 0 selects SHADOW_DIRECTION_BOTTOM_RIGHT, and the rotation room reserved in the
      // constructor becomes the extra side length.
      Bitmap rBmp = BP_Generic.Polaroid( pBmp, Bitmap.Config.ARGB_8888, mSizeBorder, mSizeShadow, rot, 0, mAdditionalRotSpace );
      // The source bitmap is recycled unless the same object came back, so the returned bitmap is
      // never freed here.
      if ( rBmp != pBmp )
         pBmp.recycle();

      if ( DEBUG )
         Log.d( getClass(), "### generating a new thumbnail with: BP_QuadraticPolaroid" );
      return rBmp;
   }


   public int getLongestQuadraticSize()
   {
      return mMaxQuadraticSize;
   }


   public String getVersion()
   {
      return mCfgHash;
   }

}
