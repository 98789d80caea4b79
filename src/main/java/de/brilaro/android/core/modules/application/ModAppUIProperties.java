package de.brilaro.android.core.modules.application;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Module whose only effect is creating the UIProperties singleton at construction time.
 */
public class ModAppUIProperties extends AbsModule
{
   
   public static final String MOD_ID_UIPROPERTIES = "de.brilaro.android.core.modules.application.ModAppUIProperties";
   /**
    * Creates the singleton instance of UIProperties from the given builder.
    */
   public ModAppUIProperties(UIProperties.Builder builder)
   {
      super(MOD_ID_UIPROPERTIES);
      // Runs in the constructor, before any lifecycle callback.
      UIProperties.create(builder);
   }
}
