/*
 * A module that takes its window options at construction and applies them when the activity is
 * created. Each option acts only when enabled: hiding the title, fullscreen with layout in screen,
 * forcing the RGBA_8888 pixel format, dithering, and a requested screen orientation.
 * requestWindowFeature only takes effect if it is called before the activity's content view is
 * set, so this hook has to run before that point.
 */
package de.brilaro.android.core.modules.activity;

import android.graphics.PixelFormat;
import android.view.Window;
import android.view.WindowManager;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.core.app.ModuleDependency;

public class ModActWindowFeatures extends AbsModule
{
   private boolean mFeatureNoTitle;
   private boolean mFlagFullscreen;
   private boolean mForcePixelFormat8888;
   private boolean mFlagDither;
   /**
    * -1 means the orientation is left as it is; any other value goes to setRequestedOrientation
    * unchanged.
    */
   private int mScreenOrientation = -1;

   private ModActWindowFeatures(String moduleId, ModuleDependency... moduleDependency)
   {
      super(moduleId, moduleDependency);
   }
   
   public ModActWindowFeatures(boolean featureNoTitle,
                               boolean flagFullscreen,
                               boolean forcePixelFormat8888,
                               boolean flagDither,
                               int screenOrientation)
   {
      // The module id is the fully qualified class name, and no dependencies are given.
      this(ModActWindowFeatures.class.getName());
      mFeatureNoTitle = featureNoTitle;
      mFlagFullscreen = flagFullscreen;
      mForcePixelFormat8888 = forcePixelFormat8888;
      mFlagDither = flagDither;
      mScreenOrientation = screenOrientation;
   }

   @Override
   public int getPriority()
   {
      return 100*1000;
   }
   
   @Override
   public void onActivityCreate(ActivityModuleManager activityModuleManager)
   {
      super.onActivityCreate(activityModuleManager);
      if (mFeatureNoTitle)
         getContext().requestWindowFeature(Window.FEATURE_NO_TITLE);
      if (mFlagFullscreen)
      {
         // Passing FLAG_FULLSCREEN as both value and mask sets only that bit and leaves the other
         // window flags as they are.
         getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
         // Lets the window lay out over the whole screen area, in addition to the fullscreen flag.
         getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
      }
      if (mForcePixelFormat8888)
         getContext().getWindow().setFormat(PixelFormat.RGBA_8888);
      if (mFlagDither)
         getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
      // Only a value other than -1 counts as a request, so the default constructor value keeps the
      // system orientation.
      if (mScreenOrientation != -1)
      {
         getContext().setRequestedOrientation(mScreenOrientation);
      }
   }
}
