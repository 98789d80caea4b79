/*
 * Makes square thumbnails of total x total pixels. It decodes the file scaled for the inner
 * square, computes a crop region centered on the decoded image and clamped to its bounds, and
 * fills a new or pool-borrowed bitmap with a gray background. It then blits the region into that
 * bitmap at an offset of the border. getVersion returns total and border concatenated, and
 * setBorder keeps it current.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.core.graphics.Rect;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

/**
 * This BitmapProvider will get you thumbnails to use for i.e. listViews to present a standard-size
 * of images
 * 
 */
public class BP_Quadratic implements BitmapProvider
{
   private static final boolean DEBUG  = true;
   public static final int      ID     = 468462;
   private int                  mSizeBorder;
   private int                  mSizeTotal;
   private String               mCfgHash;
   private Bitmap.Config        mBitmapType = Bitmap.Config.ARGB_8888;


   public BP_Quadratic( int total, int borderThickness )
   {
      mSizeTotal = total;
      mSizeBorder = borderThickness;
      mCfgHash = "" + mSizeTotal + mSizeBorder;
   }


   public Bitmap getBitmap( BitmapPool pool, File file )
      throws Exception
   {
      // The inner side is the total minus a border on each side: total 100 and border 5 give 90.
      int quadratic = mSizeTotal - ( 2 * mSizeBorder );
      Rect src = new Rect();
      Rect quadRect = new Rect( mSizeBorder, mSizeBorder, mSizeTotal - mSizeBorder, mSizeTotal - mSizeBorder );
      Paint grayPaint = new Paint();
      grayPaint.setColor( 0xFFAAAAAA );

      // get portion of bmp to crop out
      IBitmap bmp = BitmapFactoryFactory.getInstance().getBitmapFactory().decode( file.getAbsolutePath(), new ScaleOptions( 3, quadratic, quadratic ), 1, true );
      // The offset is half the decoded width minus half the inner side. A 120 px wide decode gives
      // 60 - 45 = 15, so src spans 15..105, which is 90 px.
      int mPosX = -( ( quadratic / 2 ) - bmp.getWidth() / 2 );
      int mPosY = -( ( quadratic / 2 ) - bmp.getHeight() / 2 );
      src.set( mPosX, mPosY, bmp.getWidth() - mPosX, bmp.getHeight() - mPosY );

      // Clamping covers decodes smaller than the inner square: an 80 px width gives offset -5 and
      // right 85, clamped to 0 and 80.
      src.left = Math.max( 0, src.left );
      src.top = Math.max( 0, src.top );
      src.right = Math.min( src.right, bmp.getWidth() );
      src.bottom = Math.min( src.bottom, bmp.getHeight() );

      Bitmap ret = createBitmap( pool, bmp, mSizeTotal, mSizeBorder, quadRect, src, grayPaint );
      // The decoded image is only needed for the blit and is destroyed once its pixels have been
      // copied.
      bmp.destroy();
      if ( DEBUG )
         Log.d( getClass(), "### generating a new thumbnail with: BP_Quadratic" );
      return ret;
   }


   private Bitmap createBitmap( BitmapPool pool, IBitmap bitmap, int total, int border, Rect dest, Rect src,
                                Paint grayPaint )
      throws Exception
   {
      Bitmap ret;
      Rect region = new Rect( src.left, src.top, src.right, src.bottom );
      // Without a pool a fresh bitmap is allocated; otherwise one of the same size and config is
      // borrowed from the pool.
      if ( pool == null )
         ret = Bitmap.createBitmap( total, total, mBitmapType );
      else
         ret = pool.borrowBitmap( total, total, mBitmapType );
      Canvas cv = new Canvas( ret );
      // draw a gray background
      cv.drawRect( dest.left - border, dest.top - border, dest.right + border, dest.bottom + border, grayPaint );

      WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer( ret );
      try
      {
         // The region is copied so that its top-left corner lands at (mSizeBorder, mSizeBorder),
         // inside the gray frame.
         BitmapFactoryFactory.getInstance().getBitmapFactory().blit( bitmap, region, buffer, mSizeBorder, mSizeBorder );
      }
      catch ( Exception e )
      {
         throw e;
      }
      return ret;
   }


   public void setBorder( int size )
   {
      mSizeBorder = size;
      // The version string is rebuilt so that a border change yields a different value.
      mCfgHash = "" + mSizeTotal + mSizeBorder;
   }


   public int getLongestQuadraticSize()
   {
      return mSizeTotal - 2 * mSizeBorder;
   }


   public String getVersion()
   {
      return mCfgHash;
   }
}
