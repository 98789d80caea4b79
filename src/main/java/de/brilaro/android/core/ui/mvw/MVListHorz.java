/*
 * MVBasic whose layout manager is an MLListHorz, with the padding between children forwarded to
 * it. mLayout is assigned by createLayoutStart from inside the MVBasic constructor, so it must not
 * get a field initializer, which would overwrite it afterwards.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVListHorz extends MVBasic
{

   /**
    * The current Configured MLState 
    */
   private MLListHorz mLayout;

   public MVListHorz(Context context)
   {
      super(context);
   }

   @Override
   protected ModularLayout<ModularLayoutParams> createLayoutStart()
   {
      mLayout = new MLListHorz(this);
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
}
