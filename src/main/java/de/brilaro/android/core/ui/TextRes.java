package de.brilaro.android.core.ui;

import android.content.Context;

/**
 * A text given either directly or as a string resource id; a resource is resolved on the context
 * it is shown in.
 */
public abstract class TextRes
{
   public abstract String getText(Context context);

   public static TextRes from(final int resId)
   {
      return new TextRes()
      {
         @Override
         public String getText(Context context)
         {
            // Looked up on every call against the given context's resources.
            return context.getString(resId);
         }
      };
   }

   public static TextRes from(final CharSequence text)
   {
      return new TextRes()
      {
         @Override
         public String getText(Context context)
         {
            // A null text gives a null string.
            return text == null ? null : text.toString();
         }
      };
   }
}
