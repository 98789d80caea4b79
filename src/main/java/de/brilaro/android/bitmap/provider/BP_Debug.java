/*
 * Renders a placeholder bitmap of the configured width, height and config. It fills it with the
 * background color, draws the file's name centered at 12 px text size, and outlines it with a
 * rectangle inset 2 px. Only the file name is used, and the pool is ignored.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;

import java.io.File;

/**
 * BP_Debug does nothing else than generating a not so much sexy rectangle
 * 
 */
public class BP_Debug implements BitmapProvider
{
   private Bitmap.Config mConfig;
   private int           mWidth;
   private int           mHeight;
   private int           mBackgroundColor = Color.GREEN;
   private int           mFontColor       = Color.BLACK;


   public BP_Debug( int width, int height, Bitmap.Config config )
   {
      mWidth = width;
      mHeight = height;
      mConfig = config;
   }


   public Bitmap getBitmap( BitmapPool pool, File file )
      throws Exception
   {
      Bitmap bmp = Bitmap.createBitmap( mWidth, mHeight, mConfig );
      bmp.eraseColor( mBackgroundColor );

      Paint paint = new Paint();
      paint.setColor( mFontColor );
      paint.setTextSize( 12 );

      Canvas cv = new Canvas( bmp );
      float len = paint.measureText( file.getName() );
      // The text starts half its measured width left of the middle, so a 40 px name on a 100 px
      // bitmap starts at x 30. The baseline sits 6 px above the vertical middle.
      cv.drawText( file.getName(), ( mWidth / 2 ) - ( len / 2f ), ( mHeight / 2 ) - 6, paint );
      // Switching to stroke after the text makes the rectangle an outline in the font color rather
      // than a filled box over the text.
      paint.setStyle( Paint.Style.STROKE );

      cv.drawRect( 2, 2, mWidth - 2, mHeight - 2, paint );
      return bmp;
   }


   public int getLongestQuadraticSize()
   {
      return mWidth;
   }


   public String getVersion()
   {
      return "" + mWidth + mHeight + mConfig;
   }

}
