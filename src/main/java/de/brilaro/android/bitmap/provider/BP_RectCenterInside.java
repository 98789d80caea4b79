/*
 * Returns the file decoded and scaled to fit within the configured width and height, each reduced
 * by twice the border. No frame or padding is added. The pool is not used, and the decoded
 * platform bitmap is returned as is.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

public class BP_RectCenterInside implements BitmapProvider
{
   private static final boolean DEBUG   = true;
   private int                  mSizeBorder;
   private int                  mHeight;
   private int                  mWidth;
   private String               mCfgHash;
   private final int            mMaxSize;


   public BP_RectCenterInside( int width, int height, int border )
   {
      mWidth = width;
      mHeight = height;
      mSizeBorder = border;
      mCfgHash = "" + mWidth + mHeight + mSizeBorder;
      // Each side loses 36 px and the larger result is kept: 200x150 gives max(164, 114) = 164.
      mMaxSize = Math.max( mWidth - ( 18 * 2 ), mHeight - ( 18 * 2 ) );
   }


   public Bitmap getBitmap( BitmapPool pool, File file )
      throws Exception
   {
      // determine size to west
      int availableWidth = mWidth - ( 2 * mSizeBorder );
      // Border 4 on a 200x150 setting leaves a 192x142 box for the decode.
      int availableHeight = mHeight - ( 2 * mSizeBorder );

      Paint b = new Paint();
      b.setColor( 0xFFAAAAAA );

      Bitmap res = null;
      IBitmap bmp = BitmapFactoryFactory.getInstance().getBitmapFactory().decode( file.getAbsolutePath(), new ScaleOptions( 0, availableWidth, availableHeight ), 1, true );
      res = BitmapFactoryFactory.getInstance().getBitmapFactory().createPlatformBitmap( bmp, Bitmap.class );

      if ( DEBUG )
         Log.d( getClass(), "### generating a new thumbnail with: BP_RectCenterInside" );
      return res;
   }


   public void setBorder( int size )
   {
      mSizeBorder = size;
      // Rebuilding the hash keeps getVersion in step with the new border.
      mCfgHash = "" + mWidth + mHeight + mSizeBorder;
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
