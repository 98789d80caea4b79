package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.brilaro.core.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity-level module that reports the raw screen size of the default display, falling back to
 * the size the display reports when the raw size cannot be read.
 */
public class ModActScreen extends AbsModule
{
   public static final String MOD_ID_SCREEN = "de.brilaro.android.core.modules.activity.ModActScreen";
   /**
    * -1 marks a size not yet determined; the getters compute it lazily on first use.
    */
   private int mRealScreenWidth = -1;
   private int mRealScreenHeight = -1;

   public ModActScreen()
   {
      super(MOD_ID_SCREEN);
   }

   /**
    * True only below API level 11, independent of any window flags.
    */
   public boolean isFullscreen()
   {
      if (Build.VERSION.SDK_INT < 11)
         return true;
      else
         return false;
   }


   /**
    * Reads the raw size reflectively, aligns it with the current orientation and stores both
    * values; each failed reflection step leaves -1, which the fallback below replaces.
    */
   private void tryToGetRealScreenSize()
   {
      Display display = getContext().getWindowManager().getDefaultDisplay();

      int realWidth = -1;
      int realHeight = -1;

      /*
       * there is no solution in Android to determine the real physical screen
       * size, but we can achieve this by calling non public API methods
       */
      try
      {
         Method getRawWidth = Display.class.getMethod("getRawWidth");
         Method getRawHeight = Display.class.getMethod("getRawHeight");
         // A failure on height leaves both values at -1; a failure on width after height succeeded
         // keeps the height and falls back only for the width.
         realHeight = (Integer) getRawHeight.invoke(display);
         realWidth = (Integer) getRawWidth.invoke(display);
      }
      catch (NoSuchMethodException e)
      {
         e.printStackTrace();
      }
      catch (IllegalArgumentException e)
      {
         e.printStackTrace();
      }
      catch (IllegalAccessException e)
      {
         e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
         e.printStackTrace();
      }

      /*
       * align the raw size with the current orientation; for any other
       * orientation than portrait or landscape the values get swapped.
       */
      int orientation = getContext().getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         if (realWidth > realHeight)
         {
            int realWidthBuf = realHeight;
            realHeight = realWidth;
            realWidth = realWidthBuf;
         }

      }
      else
         if (orientation == Configuration.ORIENTATION_LANDSCAPE)
         {
            if (realWidth < realHeight)
            {
               int realWidthBuf = realHeight;
               realHeight = realWidth;
               realWidth = realWidthBuf;
            }
         }
         else
         {
            // Orientations other than portrait or landscape swap unconditionally, so a fallback
            // value of -1 can move from one axis to the other here.
            int realWidthBuf = realHeight;
            realHeight = realWidth;
            realWidth = realWidthBuf;
         }

      // fall back to the reported size if the raw size is unknown
      if (realWidth < 0)
         realWidth = display.getWidth();
      if (realHeight < 0)
         realHeight = display.getHeight();

      /*
       * store final values
       */
      mRealScreenWidth = realWidth;
      mRealScreenHeight = realHeight;
   }

   /**
    * Determines the real screen dimension, which may not be the dimension
    * reported as usable. This may happen, if the titlebar is not provided (got
    * removed in xml or programmatically) or there are physical black bars, e.g.
    * used for rotation sensors, on the left and right side.
    * 
    * @return the real width, if it can be determined.
    */
   public int getRealScreenWidth()
   {
      // Either getter triggers the computation for both dimensions while its own value is still
      // negative.
      if (mRealScreenWidth < 0)
         tryToGetRealScreenSize();

      return mRealScreenWidth;
   }

   public int getRealScreenHeight()
   {
      if (mRealScreenHeight < 0)
         tryToGetRealScreenSize();

      return mRealScreenHeight;
   }

   /**
    * Returns the smaller real screen dimension, reduced by the difference
    * between the real and the reported screen size.
    * 
    * @return the smaller value
    */
   public int getMinVirtualScreenSize()
   {
      // Example: real 1280x800, reported 1280x736 gives diff 64, so the result is 800 - 64 = 736.
      // A width difference takes precedence over a height difference, and equal sizes give diff 0.
      int realWidth = getRealScreenWidth();
      int realHeight = getRealScreenHeight();

      Display display = getContext().getWindowManager().getDefaultDisplay();
      int reportedScreenWidth = display.getWidth();
      int reportedScreenHeight = display.getHeight();

      int diff = 0;
      if (realWidth != reportedScreenWidth)
      {
         diff = realWidth - reportedScreenWidth;
      }
      else
         if (realHeight != reportedScreenHeight)
         {
            diff = realHeight - reportedScreenHeight;
         }
      return Math.min(realWidth, realHeight) - diff;
   }
   
   /**
    * Returns the display metrics of the default display. Optionally the real
    * (raw) display size is used instead of the reported one, and width and
    * height are swapped to match the current orientation.
    * 
    * @param activity
    * @param ignoreNotchAndOperationMode
    * @param iterateOrientation
    * 
    */
   public static DisplayMetrics getRealDisplayMetrics(Activity activity, boolean ignoreNotchAndOperationMode, boolean iterateOrientation)
   {
      DisplayMetrics dm = new DisplayMetrics();
      WindowManager w = activity.getWindowManager();
      // Falls back to the system service when the activity has no window manager yet.
      if (w == null)
         w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
      Display d = w.getDefaultDisplay();

      int width = -1;
      int height = -1;

      if (ignoreNotchAndOperationMode)
      {
         // Below API 16 the non-public raw size methods are tried, and on any failure the reported
         // size is used instead.
         if (android.os.Build.VERSION.SDK_INT >= 16)
         {
            d.getRealMetrics(dm);
            width = dm.widthPixels;
            height = dm.heightPixels;
         }
         else
         {
            try
            {
               Method realHeight;
               Method realWidth;

               realHeight = Display.class.getMethod("getRawHeight");
               realWidth = Display.class.getMethod("getRawWidth");

               width = (Integer) realWidth.invoke(d);
               height = (Integer) realHeight.invoke(d);
            }
            catch (Exception e)
            {
               Log.w(ModActScreen.class, e.getMessage());
               width = d.getWidth();
               height = d.getHeight();
            }
         }
      }
      else
      {
         d.getMetrics(dm);
         width = dm.widthPixels;
         height = dm.heightPixels;
      }

      /*
       * we may get often an actual incorrect value, so we need to swap again.
       */
      if (iterateOrientation)
      {
         int orientation = activity.getResources().getConfiguration().orientation;

         if (orientation == Configuration.ORIENTATION_PORTRAIT)
         {
            if (width > height)
            {
               int buf = width;
               width = height;
               height = buf;
            }
         }
         else
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
               if (width < height)
               {
                  int buf = width;
                  width = height;
                  height = buf;
               }
            }
      }

      // Only the pixel sizes are overwritten; the other fields come from getMetrics or
      // getRealMetrics, and stay at their defaults when the reflective or fallback path was taken.
      dm.widthPixels = width;
      dm.heightPixels = height;

      return dm;
   }
}
