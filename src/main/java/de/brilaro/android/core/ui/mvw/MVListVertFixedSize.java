/*
 * MVBasic whose layout manager is an MLListVertFixedSize that gives every child the same size. The
 * two-argument constructor can call setChildSize right after super(context), because
 * createLayoutStart has already assigned mLayout during the MVBasic constructor. mLayout must not
 * get a field initializer, which would run after that assignment and overwrite it.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListVertFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVListVertFixedSize extends MVBasic
{

   /**
    * The current Configured MLState 
    */
   private MLListVertFixedSize mLayout;

   public MVListVertFixedSize(Context context)
   {
      super(context);
   }
   public MVListVertFixedSize(Context context, int childWidth, int childHeight)
   {
      super(context);
      // mLayout is already set here by createLayoutStart, which ran inside super(context).
      mLayout.setChildSize(childWidth,childHeight);
   }

   @Override
   protected ModularLayout<ModularLayoutParams> createLayoutStart()
   {
      mLayout = new MLListVertFixedSize(this);
      // The unchecked cast through the raw type only satisfies the generic return type; mLayout is
      // the same object MVBasic uses.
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
    * Sets the size used for every child.
    */
   public void setChildSize(int w, int h)
   {
      mLayout.setChildSize(w, h);
   }
}
