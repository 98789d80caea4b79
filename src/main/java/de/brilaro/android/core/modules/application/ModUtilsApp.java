package de.brilaro.android.core.modules.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import de.brilaro.android.core.api.API1;
import de.brilaro.android.core.api.API8;
import de.brilaro.android.core.api.APIAbstractionLayer;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.IOException;

/**
 * Application module that resolves the external data and cache directories when the module is
 * created and offers storage and package helpers.
 */
public class ModUtilsApp extends AbsModule
{
   public static final String MOD_ID_UTILS = "de.brilaro.android.core.modules.application.ModUtilsApp";
   protected File mExternalDirData;
   protected File mExternalDirCache;

   public ModUtilsApp()
   {
      super(MOD_ID_UTILS);
   }
   
   @Override
   public ModuleLifecycle onModuleCreate(ApplicationModuleManager applicationModuleManager)
   {
      // getContext needs onApplicationCreate to have run before this.
      initDirectories();
      return super.onModuleCreate(applicationModuleManager);
   }
   
   /**
    * Requires external storage to be writable by creating and deleting a probe file under DCIM;
    * creates DCIM if it is missing.
    */
   private static boolean checkFsWritable()
   {
      // Create a temporary file to see whether a volume is really writeable.
      String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
      File directory = new File(directoryName);
      if (!directory.isDirectory() && !UtilFile.mkDirs(directory))
      {
         return false;
      }
      File f = new File(directoryName, ".probe");
      try
      {
         // Remove stale file if any
         if (f.exists())
         {
            UtilFile.delete(f);
         }
         // createNewFile fails if the stale file could not be deleted.
         if (!f.createNewFile())
         {
            return false;
         }
         UtilFile.delete(f);
         return true;
      }
      catch (IOException ex)
      {
         return false;
      }
   }

   /**
    * Checks if there is external writable and readable storage available.
    * 
    * @return true, if both data can be read and written.
    */
   public static boolean hasStorage()
   {
      return hasStorage(true);
   }

   /**
    * Checks if there is external storage available.
    * 
    * @param requireWriteAccess whether the storage should be writable
    * 
    * @return true if the external storage is available. false if the
    *         external storage is not available or the external storage is read
    *         only and write access was requested
    * 
    */
   public static boolean hasStorage(boolean requireWriteAccess)
   {
      // With write access required, the mounted state alone is not enough, so the probe write
      // decides.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         // we can read the External Storage...
         // Check to see if we can write to the External Storage.
         if (requireWriteAccess)
         {
            boolean writable = checkFsWritable();
            return writable;
         }
         else
         {
            return true;
         }
      }
      else
         if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
         {
            // we can only read the External Storage...
            return true;
         }

      return false;
   }

   /**
    * Determines the external cache and data directories.
    * 
    */
   protected void initDirectories()
   {
      // Selects the API helper variant by SDK level; either result may be null if the storage is
      // unavailable.
      if (APIAbstractionLayer.SDK_CURRENT < 8)
      {
         mExternalDirCache = API1.Context_getExternalCacheDir(getContext());
         mExternalDirData = API1.Context_getExternalFilesDir(getContext());
      }
      else
      {
         mExternalDirCache = API8.Context_getExternalCacheDir(getContext());
         mExternalDirData = API8.Context_getExternalFilesDir(getContext());
      }
   }

   public PackageInfo getApplicationPackageInfo()
   {
      PackageManager pm = getContext().getPackageManager();
      try
      {
         PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
         return pi;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         Log.e(getClass(), e, "not able to get packageinfo");
      }
      // Null here makes getApplicationPackageName throw a NullPointerException.
      return null;
   }

   public File getDirectoryExternalData()
   {
      return mExternalDirData;
   }

   public File getDirectoryExternalCache()
   {
      return mExternalDirCache;
   }

   public String getApplicationPackageName()
   {
      PackageInfo pi = getApplicationPackageInfo();
      return pi.packageName;
   }
}
