/*
 * MVBasic whose layout manager is an MLGridVertFixedSize built from a default column width and row
 * height of 150 dp each. Every setter forwards directly to that layout. createLayoutStart runs
 * inside MVBasic's constructor, so mLayout is assigned before this class's constructor body runs.
 * For that reason mLayout must never get a field initializer, which would run afterwards and
 * overwrite it.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVGridVertFixedSize extends MVBasic
{
   /**
    * The current Configured MLState 
    */
   private MLGridVertFixedSize mLayout;

   public MVGridVertFixedSize(Context context)
   {
      super(context);
   }

   /**
    * Called during super construction, so an override must not depend on subclass fields, which
    * are not set yet.
    */
   protected int getDesiredRowHeight()
   {
      return UIProperties.dipToPix(150);
   }

   protected int getDesiredColumnWidth()
   {
      return UIProperties.dipToPix(150);
   }

   @Override
   protected ModularLayout<ModularLayoutParams> createLayoutStart()
   {
      mLayout = new MLGridVertFixedSize(this, getDesiredColumnWidth(), getDesiredRowHeight());
      // The cast through the raw ModularLayout type is unchecked and only satisfies the generic
      // return type; mLayout and mLayoutCurrent are the same object.
      return (ModularLayout<ModularLayoutParams>) (ModularLayout) mLayout;
   }

   @Override
   public void setPaddingBetweenChildren(int absPixels)
   {
      mLayout.setPaddingInner(absPixels);
   }

   @Override
   public int getPaddingBetweenChildren()
   {
      return mLayout.getPaddingInner();
   }
   /**
    * Sets foreach control its desired size.
    */
   public void setDesiredSize(int desiredWidthInPixel, int desiredHeightInPixel)
   {
      // Forwards to the layout; nothing here requests a new layout.
      mLayout.setDesiredSize(desiredWidthInPixel, desiredHeightInPixel);
   }

   /**
    * Sets desired count of columns and row height.
    */
   public void setDesiredColumnsCountAndRowHeight(int desiredColumnCount, int desiredRowHeight)
   {
      mLayout.setDesiredColumnsCountAndRowHeight(desiredColumnCount, desiredRowHeight);
   }
   /**
    * Sets a desired column count and aspect ratio.
    */
   public void setDesiredColumnsCountAndAspectRatio(int desiredColumnsCount, float desiredAspectRatio)
   {
      mLayout.setDesiredColumnsCountAndAspectRatio(desiredColumnsCount, desiredAspectRatio);
   }
   /**
    * Sets a column width and aspect ratio.
    */
   public void setDesiredColumnWidthAndAspectRatio(int desiredColumnWidth, float desiredAspectRatio)
   {
      mLayout.setDesiredColumnWidthAndAspectRatio(desiredColumnWidth, desiredAspectRatio);
   }
}
