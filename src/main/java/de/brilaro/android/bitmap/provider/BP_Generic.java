/*
 * Builds a polaroid-style picture from a bitmap. It crops a centered square, places it on a white
 * card inside a border, and adds a soft black shadow along two edges. The shadow edges are the top
 * and left or the bottom and right, depending on shadowDirection. Corner shadows are pie wedges
 * filled with radial gradients, and edge shadows are rectangles filled with linear gradients. The
 * card is first drawn into an intermediate square of side size plus shadow. That square is then
 * drawn rotated by rot degrees, centered in a larger square of side size plus rotationSpace. The
 * intermediate bitmap is recycled, the input bitmap is not, and the caller owns the returned one.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class BP_Generic
{
   public static final int SHADOW_DIRECTION_BOTTOM_RIGHT = 0;
   public static final int SHADOW_DIRECTION_TOP_LEFT     = 1;


   public static Bitmap Polaroid( Bitmap bmp, Bitmap.Config configType, int polaroidBorder, int shadow, float rot,
      int shadowDirection, int rotationSpace )
   {
      // All geometry is measured from the shorter side of the input, so the result is square
      // whatever the input's shape.
      int size = Math.min( bmp.getWidth(), bmp.getHeight() );

      Paint bmpPaint = new Paint();
      bmpPaint.setFilterBitmap( true );

      // overlay
      Paint wPaint = new Paint();
      wPaint.setColor( Color.WHITE );

      // paint for the shadow gradients
      Paint blackPaint = new Paint();
      blackPaint.setDither( true );
      blackPaint.setAntiAlias( true );

      //draw the Polaroid image without rotation
      int u = size + shadow;

      // The card square is u = size + shadow wide, leaving a strip of width shadow for the shadow
      // on two sides.
      Bitmap toRot = Bitmap.createBitmap( u, u, configType );

      Canvas cvRot = new Canvas( toRot );
      RectF re = new RectF();

      if ( shadowDirection == SHADOW_DIRECTION_TOP_LEFT )
      {
         // For top-left shadows the card covers shadow..u, so the shadow strip lies along the top
         // and left edges.
         cvRot.drawRect( shadow, shadow, u, u, wPaint );

         // centered crop of the part inside the border
         int inner = size - polaroidBorder * 2;
         // Worked example: with a 300x200 input and border 10, size is 200 and inner is 180. Left
         // is 150 - 90 = 60 and top is 100 - 90 = 10, so src is (60, 10, 240, 190).
         int left = bmp.getWidth() / 2 - inner / 2;
         int top = bmp.getHeight() / 2 - inner / 2;
         Rect src = new Rect( left, top, left + inner, inner + top );
         // In this branch the image inside the border is placed at an offset of border + shadow
         // and ends polaroidBorder short of u.
         int off = polaroidBorder + shadow;
         re.set( off, off, u - polaroidBorder, u - polaroidBorder );

         cvRot.drawBitmap( bmp, src, re, null );

         // Each corner is a 90-degree pie wedge of radius shadow (useCenter true), filled with a
         // gradient fading from black at its center to transparent at the rim. Android measures
         // the start angle clockwise from three o'clock.
         blackPaint.setShader( new RadialGradient( shadow, size, shadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( 0, size - shadow, shadow * 2, u );
         cvRot.drawArc( re, 90, 90, true, blackPaint );

         blackPaint.setShader( new RadialGradient( shadow, shadow, shadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( 0, 0, shadow + shadow, shadow + shadow );
         cvRot.drawArc( re, 180, 90, true, blackPaint );

         blackPaint.setShader( new RadialGradient( size, shadow, shadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( size - shadow, 0, u, shadow * 2 );
         cvRot.drawArc( re, -90, 90, true, blackPaint );

         // The top strip fades from transparent at y 0 to black at y shadow, darkening toward the
         // card.
         blackPaint.setShader( new LinearGradient( 0, 0, 0, shadow, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP ) );
         re.set( shadow, 0, size, shadow );
         cvRot.drawRect( re, blackPaint );

         blackPaint.setShader( new LinearGradient( 0, 0, shadow, 0, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP ) );
         re.set( 0, shadow, shadow, size );
         cvRot.drawRect( re, blackPaint );
      }
      else if ( shadowDirection == SHADOW_DIRECTION_BOTTOM_RIGHT )
      {
         // For bottom-right shadows the card covers 0..size, and the strip size..u on the right
         // and bottom takes the shadow.
         cvRot.drawRect( 0, 0, size, size, wPaint );

         // centered crop of the part inside the border
         int inner = size - polaroidBorder * 2;
         int left = bmp.getWidth() / 2 - inner / 2;
         int top = bmp.getHeight() / 2 - inner / 2;
         Rect src = new Rect( left, top, left + inner, inner + top );
         re.set( polaroidBorder, polaroidBorder, size - polaroidBorder, size - polaroidBorder );

         cvRot.drawBitmap( bmp, src, re, null );

         blackPaint.setShader( new RadialGradient( shadow, size, shadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( 0, size - shadow, shadow * 2, u );
         cvRot.drawArc( re, 90, 90, true, blackPaint );

         blackPaint.setShader( new RadialGradient( size, size, shadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( size - shadow, size - shadow, u, u );
         cvRot.drawArc( re, 0, 90, true, blackPaint );

         blackPaint.setShader( new RadialGradient( size, shadow, shadow, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( size - shadow, 0, u, shadow * 2 );
         cvRot.drawArc( re, -90, 90, true, blackPaint );

         // The bottom and right strips run black at the card edge to transparent at u, the reverse
         // of the top-left branch.
         blackPaint.setShader( new LinearGradient( 0, size, 0, u, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( shadow, size, size, u );
         cvRot.drawRect( re, blackPaint );

         blackPaint.setShader( new LinearGradient( size, 0, u, 0, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP ) );
         re.set( size, shadow, u, size );
         cvRot.drawRect( re, blackPaint );
      }

      // rotate bitmap
      u = size + rotationSpace;
      // The output gets rotationSpace extra pixels so that the corners of the tilted card are not
      // cut off.
      Bitmap rotated = Bitmap.createBitmap( u, u, configType );
      Canvas cv = new Canvas( rotated );
      int middle = rotated.getWidth() / 2;

      // The canvas rotates about its own center before drawing, and the card is centered on that
      // same point, so it tilts in place.
      cv.rotate( rot, middle, middle );
      cv.drawBitmap( toRot, middle - ( toRot.getWidth() / 2 ), middle - ( toRot.getHeight() / 2 ), bmpPaint );
      // The intermediate square is only a drawing source and is freed once it has been painted
      // into the result.
      toRot.recycle();

      return rotated;
   }

}
