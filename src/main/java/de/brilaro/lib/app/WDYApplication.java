/*
 * Base Android application that builds its parameters from the subclass, optionally creates a
 * customization object by reflection, opens the crash activity when an earlier crash left a report
 * file, and then runs init. init prepares the external cache directory and a persistent logger,
 * optionally installs a global exception handler, and then chains an optional update check, an
 * optional license check and a background startup thread; each stage starts only from the previous
 * stage's callback. Results reach registered activities, held through weak references, as
 * ActivityOperation objects. While no activity is registered these are queued, and
 * registerActivity replays them, dropping each one that reports delivery. A failure in init marks
 * the application inconsistent, which activities are told about; reinitApplication clears that
 * state, finishes the activities and runs init again on the main-thread handler.
 */
package de.brilaro.lib.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;

import de.brilaro.lib.RWrapper;
import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.licensing.LicensingControl;
import de.brilaro.lib.utils.GlobalExceptionHandler;
import de.brilaro.lib.utils.HandleCrashActivity;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.LogFactory;
import de.brilaro.lib.versioncontrol.VersionControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * basic class for an brilaro applications. The subclasses are responsible, to configure and create the mApplicationParameter
 * parameters in createApplicationParameter().
 */
public abstract class WDYApplication<CustomClass> extends Application
{
   /**
    * progress information of the asynchronous startup
    */
   public static class StartupInfo
   {
      /**
       * Current step count set through setProgress; nothing in this class keeps it within max.
       */
      private int progress;
      private int max;
      private String message;
      /**
       * Written directly by the background startup thread after onAsyncCreate returns; it has no
       * setter.
       */
      protected boolean startupComplete;

      public int getProgress()
      {
         return progress;
      }

      public void setProgress(int progress)
      {
         this.progress = progress;
      }

      public int getMax()
      {
         return max;
      }

      public void setMax(int max)
      {
         this.max = max;
      }

      public boolean isStartupComplete()
      {
         return startupComplete;
      }

      public String getMessage()
      {
         return message;
      }

      public void setMessage(String message)
      {
         this.message = message;
      }

      /**
       * Copies field by field instead of calling super.clone, so the class needs no Cloneable; the
       * message string is shared, which is enough because strings are immutable.
       */
      @Override
      public StartupInfo clone()
      {
         StartupInfo copy = new StartupInfo();
         copy.startupComplete = this.startupComplete;
         copy.progress = this.progress;
         copy.max = this.max;
         copy.message = this.message;
         return copy;
      }

   }

   /**
    * Work addressed to registered activities; every implementation here returns true when it
    * reached at least one live activity, and registerActivity uses that to drop it from the
    * waiting queue.
    */
   public interface ActivityOperation
   {
      public boolean run();
   }

   /**
    * Shorthand that demands mounted external storage with proven write access.
    */
   public static boolean hasStorage()
   {
      return hasStorage(true);
   }

   /**
    * MEDIA_MOUNTED yields true, but with requireWriteAccess only if a probe file can really be
    * created; a read-only mount counts only when requireWriteAccess is false, and any other state,
    * e.g. removed, yields false.
    */
   public static boolean hasStorage(boolean requireWriteAccess)
   {
      String state = Environment.getExternalStorageState();

      boolean result = false;
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         result = true;

         //we also check, if there is really an write access
         if (requireWriteAccess)
         {
            // A mounted state can still refuse writes, so the result is replaced by an actual
            // create-and-delete test.
            result = checkFsWritable();
         }
      }
      else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
      {
         result = true;
      }

      return result;
   }

   /**
    * Tests writability by creating and deleting a hidden file in the DCIM folder of external
    * storage, creating that folder first if it is absent; an IOException leaves the result false.
    */
   private static boolean checkFsWritable()
   {
      boolean result = false;

      String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
      File directory = new File(directoryName);
      if (directory.isDirectory() || directory.mkdirs())
      {
         String fileName = directoryName + "/.probe";
         File file = new File(fileName);
         try
         {
            // A leftover probe would make createNewFile return false, so it is deleted first.
            if (file.exists())
            {
               file.delete();
            }
            if (file.createNewFile())
            {
               file.delete();
               result = true;
            }
         }
         catch (IOException e)
         {
         }
      }

      return result;
   }

   /**
    * Built once in onCreate by the subclass; every init step reads its flags, so it has to be set
    * before init runs.
    */
   protected ApplicationParameter mApplicationParameter;
   /**
    * Set together with mLastFatalException by handleApplicationInconsistentcy and cleared together
    * by reinitApplication.
    */
   private boolean mApplicationInconsistent;
   private Throwable mLastFatalException;
   protected File mExternalDirectoryCache;
   /**
    * Weak references let finished activities be collected without unregistering; each loop over
    * the list skips entries whose get() returns null, but those entries stay in the list.
    */
   private ArrayList<WeakReference<WDYActivity<?, ?>>> mRegisteredActivities;
   protected File mLogFile;
   protected GlobalExceptionHandler mGlobalExceptionHandler;
   private VersionControl mVersionControl;
   private LicensingControl mLicensingControl;
   private Handler mHandler;
   protected CustomClass mCustomization;
   /**
    * Guard flags set when a check starts and reset on the worker thread once the check call
    * returns; while set, a further request for the same check is ignored.
    */
   private boolean mCheckingUpdates;
   private boolean mCheckingLicense;
   /**
    * One shared instance created in onCreate; the startup thread marks it complete and hands this
    * same object, not a clone, to activities.
    */
   private StartupInfo mStartupInfo;
   private boolean mFirstActivityHasBeenResumed;
   /**
    * Operations dispatched while the activity list was empty; registerActivity replays them and
    * keeps those whose run returned false.
    */
   private ArrayList<ActivityOperation> mWaitingAcitivtyOperations;

   /**
    * The rest of init's chain (license check and async startup), parked while an available update
    * awaits a decision; cancelUpdateProcess and an aborted update run it.
    */
   private Runnable mFinishUpdateProcess;

   public WDYApplication()
   {

      mCheckingUpdates = false;
      mCheckingLicense = false;
      mFirstActivityHasBeenResumed = false;
      mWaitingAcitivtyOperations = new ArrayList<WDYApplication.ActivityOperation>();
      mRegisteredActivities = new ArrayList<WeakReference<WDYActivity<?, ?>>>();
   }

   public void setFirstActivityHasBeenResumed()
   {
      mFirstActivityHasBeenResumed = true;
   }

   public boolean hasFirstActivityBeenResumed()
   {
      return mFirstActivityHasBeenResumed;
   }

   /**
    * Removes any earlier entry for the same activity first, so repeated registration never creates
    * duplicates. The new activity is told at once about a recorded inconsistency, then queued
    * operations run and now see it in the list. Synchronized on the application, like
    * unregisterActivity and dispatchActivityOperation, so the queue is not changed by a dispatch
    * during the replay.
    */
   public synchronized void registerActivity(WDYActivity<?, ?> activity)
   {
      unregisterActivity(activity);
      Log.w(getClass(), "...registered activity ", activity);
      mRegisteredActivities.add(new WeakReference<WDYActivity<?, ?>>(activity));
      //TODO maybe we should add some mechanism, to prevent yet inconsistent
      //propagated events from cleaning up an application
      if (isApplicationInconsistent())
      {
         activity.onApplicationInconsistent(mLastFatalException);
      }

      //if there are dispatches, that needs to be delivered now
      if (mWaitingAcitivtyOperations.size() > 0)
      {
         // An explicit iterator is needed because delivered operations are removed while looping;
         // removing inside a for-each would throw ConcurrentModificationException.
         Iterator<ActivityOperation> it = mWaitingAcitivtyOperations.iterator();
         while (it.hasNext())
         {
            ActivityOperation ao = it.next();
            if (ao.run())
            {
               it.remove();
            }
         }
      }
   }

   /**
    * Matches by identity against the referent and removes only the first matching entry; an
    * activity that is not listed leaves the list unchanged.
    */
   public synchronized void unregisterActivity(WDYActivity<?, ?> activity)
   {
      WeakReference<WDYActivity<?, ?>> toRem = null;
      for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
      {
         if (wrA.get() == activity)
         {
            toRem = wrA;
            break;
         }
      }

      if (toRem != null)
      {
         mRegisteredActivities.remove(toRem);
         Log.w(getClass(), "...unregistered activity ", activity);
      }
   }

   /**
    * Returns null when the package manager cannot find this application's own package; the
    * exception is only logged.
    */
   public PackageInfo getApplicationPackageInfo()
   {
      PackageInfo packageInfo = null;
      try
      {
         packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         Log.e(getClass(), e, "not able to get packageinfo");
      }

      return packageInfo;
   }

   /**
    * create a custom application parameters
    * 
    * @return the created parameter
    */
   public abstract ApplicationParameter createApplicationParameter();

   /**
    * Order matters: parameters come first because every later step reads them, and the
    * customization exists before a crash is handled so the crash configuration can include it.
    * Version control is created only when both autoUpdater and preview are set; without it
    * checkForUpdates moves straight on. The license control exists only when checkLicense is set,
    * and notifyStartupProgress consults it.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();

      Log.t(getClass(), ".");
      Log.t(getClass(), "############################################################################################################");
      Log.t(getClass(), "brilaro Application [" + getClass().getName() + "]");
      Log.t(getClass(), "############################################################################################################");
      Log.t(getClass(), ".");
      // Created in onCreate, which runs on the main thread, so the handler is bound to the main
      // looper that reinitApplication posts to.
      mHandler = new Handler();

      mStartupInfo = new StartupInfo();

      Log.w(getClass(), "...init basic application parameters");

      mApplicationParameter = createApplicationParameter();

      if (mApplicationParameter.customizations)
      {
         Log.w(getClass(), "...init customization for application");
         mCustomization = initCustomization();
         Log.w(getClass(), "...welcome, I'm ", mCustomization);
      }

      // A report file written by onCrashed during an earlier run opens the crash activity before
      // init runs.
      if (hasCrashed())
      {
         Log.w(getClass(), "...found crash report. Will start crash handler");
         handleLatestCrash();
      }

      if (mApplicationParameter.autoUpdater && mApplicationParameter.preview)
      {
         mVersionControl = new VersionControl(WDYApplication.this);
      }

      if (mApplicationParameter.checkLicense)
      {
         mLicensingControl = new LicensingControl(this, mApplicationParameter.licenseSerial);

      }

      // Any Throwable from init, e.g. the RuntimeException from initDirectories when storage is
      // not writable, becomes the inconsistent state instead of ending the process.
      try
      {
         init();

      }
      catch (Throwable t)
      {
         Log.e(getClass(), t, "can't init application");
         handleApplicationInconsistentcy(t);
      }

   }

   /**
    * Posts the work to the main-thread handler so it runs on the UI thread. Only when the
    * application is inconsistent does it clear the flag and throwable, finish every live
    * registered activity and run the whole init chain again; a second failure marks the
    * application inconsistent anew.
    */
   public void reinitApplication()
   {
      mHandler.post(new Runnable()
      {

         @Override
         public void run()
         {
            if (mApplicationInconsistent)
            {

               mApplicationInconsistent = false;
               mLastFatalException = null;

               for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
               {
                  WDYActivity<?, ?> ac = wrA.get();
                  if (ac != null)
                  {
                     ac.finish();
                     Log.w(getClass(), "...finished activity", ac);
                  }
               }

               try
               {
                  init();
               }
               catch (Throwable t)
               {
                  Log.e(getClass(), t, "can't init application");
                  handleApplicationInconsistentcy(t);
               }

            }
            else
            {
               Log.w(getClass(), "reinit application has been called, but seems to be uneeded");
            }

         }
      });

   }

   /**
    * The failure is stored before notifying, so activities that register later still learn of it
    * through registerActivity.
    */
   protected void handleApplicationInconsistentcy(Throwable t)
   {
      mApplicationInconsistent = true;
      mLastFatalException = t;
      notifyInconsistent();
   }

   public boolean isApplicationInconsistent()
   {
      return mApplicationInconsistent;
   }

   /**
    * Runs onAsyncCreate on a new thread, then sets the shared StartupInfo complete before
    * dispatching it. When an activity is registered, its onApplicationStartupProgress is therefore
    * called on this background thread, not the UI thread.
    */
   private void handleAsyncStartup()
   {
      Thread startupThread = new Thread("wdyapplication_async_startup")
      {
         @Override
         public void run()
         {
            Log.t(getClass(), "--- handle async wdy application startup --->");

            onAsyncCreate();
            mStartupInfo.startupComplete = true;
            notifyStartupProgress(mStartupInfo);
            Log.t(getClass(), "<--- done handling async wdy application startup ---");
         }
      };

      startupThread.start();
   }

   /**
    * Will initialize cached directories, logger of this library as well as the mApplicationParameter params (CrashManager, managing of
    * Version changes) after this a check for update will be performed (depending on mApplicationParameter params) update dialog
    * managed by WdyActivity.
    */
   public void init()
   {
      // Directories come first because initLogger puts its log folder inside
      // mExternalDirectoryCache; initDirectories throws when storage is not writable, and then
      // nothing after it runs.
      initDirectories();

      Log.w(getClass(), "...saving cache files to ", mExternalDirectoryCache);
      initLogger();

      if (mApplicationParameter.crashManager)
      {
         Log.w(getClass(), "...init crash manager");
         initCrashHandler();
      }

      // Each stage starts from the previous stage's callback. The callbacks run inside dispatched
      // operations, so while no activity is registered a finished check holds up the following
      // stages until one registers. An available update parks the rest of the chain until
      // cancelUpdateProcess or an aborted update resumes it.
      checkForUpdates(new Runnable()
      {
         @Override
         public void run()
         {
            checkForLicense(new Runnable()
               {

                  @Override
                  public void run()
                  {
                     handleAsyncStartup();
                  }
               });
         }
      });

   }

   /**
    * Hook run on the background startup thread before startup is flagged complete; empty by
    * default.
    */
   protected void onAsyncCreate()
   {

   }

   /**
    * Sends the stored throwable to every live activity, or queues the operation for
    * registerActivity when none is registered.
    */
   protected void notifyInconsistent()
   {
      dispatchActivityOperation(new ActivityOperation()
         {

            @Override
            public boolean run()
            {
               boolean consumed = false;
               for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
               {
                  WDYActivity<?, ?> ac = wrA.get();
                  if (ac != null)
                  {
                     ac.onApplicationInconsistent(mLastFatalException);
                     consumed = true;
                  }
               }

               return consumed;
            }
         });

   }

   /**
    * Nothing is dispatched while a license control exists and reports an invalid license, so in
    * that case activities receive no startup progress, including completion.
    */
   protected void notifyStartupProgress(final StartupInfo info)
   {
      if (mLicensingControl != null && !mLicensingControl.isLicenseValid())
         return;
      dispatchActivityOperation(new ActivityOperation()
         {

            @Override
            public boolean run()
            {
               boolean consumed = false;
               for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
               {
                  WDYActivity<?, ?> ac = wrA.get();
                  if (ac != null)
                  {
                     ac.onApplicationStartupProgress(info);
                     consumed = true;
                  }
               }

               return consumed;
            }
         });
   }

   public boolean isStartupComplete()
   {
      return mStartupInfo.startupComplete;
   }

   /**
    * Called from the global exception handler's callback; serializes a crash report into the crash
    * file that hasCrashed checks on the next start. Any failure is caught and printed, so the
    * callback itself does not throw.
    */
   public void onCrashed(Thread thread, Throwable throwable, GlobalExceptionHandler.CrashConfiguration crashConfig)
   {
      try
      {
         Log.w(getClass(), "Creating crashreport");

         GlobalExceptionHandler.CrashReport report = GlobalExceptionHandler.CrashReport.createReport(throwable, this, crashConfig);

         ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getCrashFile()));
         oos.writeObject(report);
         oos.close();
         Log.w(getClass(), "flushed crashreport");
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }
   }

   /**
    * @return returns the global application paramter. If this called after {@link Application#onCreate}, this paramter are initially
    *         configured by {@link WDYApplication#createApplicationParameter}
    */
   public ApplicationParameter getApplicationParameter()
   {
      return mApplicationParameter;
   }

   /**
    * provides the customization implementation, respecting the currently running package name, if mApplicationParameter.debug is not
    * set. If set, it will force the customization to the debugcustomization
    * 
    * @return the customization
    */
   public CustomClass getCustomization()
   {
      return mCustomization;
   }

   /**
    * Cancels a running download if version control exists, then runs the parked continuation, so a
    * declined update still leads to the license check and async startup.
    */
   public void cancelUpdateProcess()
   {
      if (mVersionControl != null)
      {
         mVersionControl.cancelDownload();
      }

      if (mFinishUpdateProcess != null)
      {
         mFinishUpdateProcess.run();
      }

   }

   /**
    * Precondition: version control must exist, which onCreate ensures only when autoUpdater and
    * preview are both set. Progress, errors and install readiness go to every live activity while
    * holding the application lock, the lock registerActivity also takes, so the list is not
    * changed during these loops. Only onAborted resumes the parked continuation; onFinished does
    * nothing.
    */
   public void startUpdateProcess()
   {

      mVersionControl.update(new VersionControl.UpdateListener()
         {

            @Override
            public void onProgress(float progress)
            {
               synchronized (WDYApplication.this)
               {
                  for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                  {
                     WDYActivity<?, ?> ac = wrA.get();
                     if (ac != null)
                     {
                        ac.setVersionControlDownloadProgress(progress);
                     }
                  }
               }
            }

            @Override
            public void onFinished()
            {

            }

            @Override
            public void onError(Exception e)
            {
               synchronized (WDYApplication.this)
               {
                  for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                  {
                     WDYActivity<?, ?> ac = wrA.get();
                     if (ac != null)
                     {
                        ac.setVersionControlError(e);
                     }
                  }
               }
            }

            @Override
            public void onAborted()
            {
               if (mFinishUpdateProcess != null)
               {
                  mFinishUpdateProcess.run();
               }

            }

            @Override
            public void onInstall()
            {
               synchronized (WDYApplication.this)
               {
                  for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                  {
                     WDYActivity<?, ?> ac = wrA.get();
                     if (ac != null)
                     {
                        ac.setVersionControlDownloadFinished();
                     }
                  }
               }

            }
         });

   }

   /**
    * Provides the VersionControl
    * 
    * @return The used VersionControl
    */
   public VersionControl getVersionControl()
   {
      return mVersionControl;
   }

   public LicensingControl getLicenseControl()
   {
      return mLicensingControl;
   }

   /**
    * With an empty list the operation is queued for registerActivity. Otherwise it runs at once on
    * the caller's thread and its result is ignored, so an operation whose activities have all been
    * collected is not kept. List size, not the number of live referents, decides.
    */
   private synchronized void dispatchActivityOperation(final ActivityOperation o)
   {
      if (mRegisteredActivities.size() < 1)
      {
         mWaitingAcitivtyOperations.add(o);
      }
      else
      {

         o.run();
      }
   }

   /**
    * Returns true only when a background check was started. Without license control, done runs
    * synchronously and false is returned; while a check is flagged as running, the call does
    * nothing and done is not run. The listener's result is dispatched as an operation, and done
    * runs inside it after the activities are told.
    */
   public boolean checkForLicense(final Runnable done)
   {
      boolean result = false;

      if (!mCheckingLicense)
      {
         mCheckingLicense = true;
         if (mLicensingControl != null)
         {
            mLicensingControl.setLicenseUnchecked();
            Thread t = new Thread()
            {
               public void run()
               {
                  Log.w(getClass(), "...checking license");
                  mLicensingControl.checkSerialKey(new LicensingControl.CheckSerialKeyListener()
                     {

                        @Override
                        public void onResult(final boolean isSerialValid)
                        {
                           dispatchActivityOperation(new ActivityOperation()
                              {

                                 @Override
                                 public boolean run()
                                 {
                                    Log.t(getClass(), "--- LicensingControl ---> Result of licensing server:");

                                    boolean consumed = false;

                                    for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                                    {
                                       WDYActivity<?, ?> ac = wrA.get();
                                       if (ac != null)
                                       {
                                          Log.t(getClass(), "<--- LicensingControl --- License is valid: " + isSerialValid);
                                          ac.setLicenseControlValidSerialKey(isSerialValid);
                                          consumed = true;
                                       }
                                    }

                                    // done runs whether or not any live activity received the
                                    // result, so the chain continues once the operation runs.
                                    if (done != null)
                                    {
                                       done.run();
                                    }

                                    return consumed;
                                 }
                              });
                        }

                        @Override
                        public void onError(final Exception e)
                        {
                           dispatchActivityOperation(new ActivityOperation()
                              {

                                 @Override
                                 public boolean run()
                                 {
                                    boolean consumed = false;

                                    for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                                    {
                                       WDYActivity<?, ?> ac = wrA.get();
                                       if (ac != null)
                                       {
                                          ac.setLicenseControlError(e);
                                          consumed = true;
                                       }
                                    }

                                    if (done != null)
                                    {
                                       done.run();
                                    }

                                    return consumed;
                                 }
                              });
                        }
                     });

                  mCheckingLicense = false;
               }
            };
            t.start();
            result = true;
         }
         else
         {
            if (done != null)
            {
               done.run();
            }

         }

      }
      return result;
   }

   /**
    * Initiates checking for update.
    * 
    * @return true, if a check for updates has been started, false if not
    */
   public boolean checkForUpdates(final Runnable done)
   {
      boolean result = false;
      if (!mCheckingUpdates)
      {

         mCheckingUpdates = true;

         if (mVersionControl != null)
         {
            mVersionControl.restart();
            Thread t = new Thread()
            {
               public void run()
               {

                  Log.w(getClass(), "...checking for updates");

                  String buildDate = mApplicationParameter.autoUpdaterBuildDate;
                  String updaterUrl = mApplicationParameter.autoUpdaterURL;
                  String buildDateFormat = mApplicationParameter.autoUpdaterBuildDateFormat;

                  mVersionControl.checkForUpdate(updaterUrl, buildDate, buildDateFormat, new VersionControl.CheckForUpdateListener()
                     {

                        @Override
                        public void onNewUpdate(final boolean available)
                        {
                           dispatchActivityOperation(new ActivityOperation()
                              {

                                 @Override
                                 public boolean run()
                                 {

                                    boolean consumed = false;

                                    if (available)
                                    { //ask
                                       // Parked rather than run: the remaining init stages wait
                                       // for cancelUpdateProcess or an aborted update.
                                       mFinishUpdateProcess = done;
                                       for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                                       {
                                          WDYActivity<?, ?> ac = wrA.get();
                                          if (ac != null)
                                          {
                                             ac.setVersionControlAskForUpdate();

                                             consumed = true;
                                          }
                                       }

                                    }
                                    else
                                    { //continue without

                                       for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                                       {
                                          WDYActivity<?, ?> ac = wrA.get();
                                          if (ac != null)
                                          {
                                             // Activities receive the same download-finished call
                                             // as after onInstall, even though nothing was
                                             // downloaded.
                                             ac.setVersionControlDownloadFinished();

                                             consumed = true;
                                          }
                                       }

                                       if (done != null)
                                       {
                                          done.run();
                                       }

                                    }

                                    return consumed;
                                 }
                              });
                        }

                        @Override
                        public void onError(final Exception e)
                        {
                           dispatchActivityOperation(new ActivityOperation()
                              {

                                 @Override
                                 public boolean run()
                                 {

                                    boolean consumed = false;
                                    for (WeakReference<WDYActivity<?, ?>> wrA : mRegisteredActivities)
                                    {
                                       WDYActivity<?, ?> ac = wrA.get();
                                       if (ac != null)
                                       {
                                          ac.setVersionControlError(e);
                                          consumed = true;
                                       }
                                    }

                                    if (done != null)
                                    {
                                       done.run();
                                    }

                                    return consumed;
                                 }
                              });

                        }
                     });

                  mCheckingUpdates = false;
               }
            };
            t.start();

            result = true;
         }
         else
         {
            if (done != null)
            {
               done.run();
            }
         }

      }

      return result;
   }

   /**
    * Default version text put into crash reports; subclasses can override it.
    */
   protected String getVersionName()
   {
      return "N/A";
   }

   public File getExternalDirectoryCache()
   {
      return mExternalDirectoryCache;
   }

   public String getApplicationPackageName()
   {
      return getApplicationInfo().packageName;
   }

   /**
    * Launched from the application context, which requires FLAG_ACTIVITY_NEW_TASK. It runs before
    * init, so mLogFile is still null on the first start and the configuration carries no log path.
    */
   protected void handleLatestCrash()
   {
      Intent intent = new Intent(this, HandleCrashActivity.class);

      GlobalExceptionHandler.CrashConfiguration crashConfig = createCrashConfiguration();

      intent.putExtra("CRASH_CONFIGURATION", crashConfig);
      intent.putExtra("CRASH_FILE", getCrashFile().getAbsolutePath());
      intent.putExtra("CRASH_AFTERCRASH_INTENT_CLASS",
            mApplicationParameter.crashManagerNextIntent);

      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
   }

   /**
    * Fixed name in the application's external cache directory; onCrashed writes it and hasCrashed
    * tests only whether it exists.
    */
   private File getCrashFile()
   {
      File crashFile = new File(getExternalCacheDir(), "crashed_last_time");
      return crashFile;
   }

   public boolean hasCrashed()
   {
      return getCrashFile().exists();
   }

   /**
    * Creates the logs folder under the cache directory; file logging is enabled only if the folder
    * exists afterwards, so a failed mkdirs leaves console logging only. The new persistent logger
    * replaces the library's root logger, with debug output following the debug parameter.
    */
   protected void initLogger()
   {
      File base = new File(mExternalDirectoryCache, "logs");
      if (!base.exists())
      {
         base.mkdirs();
      }

      boolean fileWrite = base.exists();

      mLogFile = new File(base, "logs.log");

      // configure and create the default root logger
      LogFactory.PersistentLogger.PersistentLoggerConfig config = new LogFactory.PersistentLogger.PersistentLoggerConfig();
      config.folderForLog = base.getAbsolutePath();
      config.logFileName = mLogFile.getName();
      config.logDebug = mApplicationParameter.debug;
      config.logFullClassNames = true;
      config.logIntoConsole = true;
      config.logIntoFile = fileWrite;

      LogFactory.Logger logger = new LogFactory.PersistentLogger(config);
      LogFactory.setRootLogger(logger);
      LogFactory.getRootLogger().setLogDebug(mApplicationParameter.debug);
      LogFactory.getRootLogger().w(getClass(), "...configured the logger, logging into: ", mLogFile);
   }

   /**
    * Both failures throw RuntimeException, which onCreate and reinitApplication turn into the
    * inconsistent state; the cache folder itself is created when it is absent.
    */
   protected void initDirectories()
   {
      if (!hasStorage(true))
         throw new RuntimeException("no write acces to external SDCard");

      mExternalDirectoryCache = APIAbstractionLayer.getAPI().getExternalFilesDir(this, "cache");

      if (mExternalDirectoryCache == null)
      {
         throw new RuntimeException("can't get external directory, it is null. Did you configured your manifest properly?");
      }

      if (!mExternalDirectoryCache.exists())
      {
         mExternalDirectoryCache.mkdirs();
      }
   }

   /**
    * Collects report metadata in two categories, customization (its text, class name and
    * getVersionName) and client config (the debug flag), plus report URL, debug mode and string
    * and drawable resource ids. The log path is present only after initLogger has set mLogFile.
    */
   private GlobalExceptionHandler.CrashConfiguration createCrashConfiguration()
   {
      GlobalExceptionHandler.CrashConfiguration crashConfig = new GlobalExceptionHandler.CrashConfiguration();
      crashConfig.applicationPackageName = getApplicationInfo().packageName;
      GlobalExceptionHandler.CrashModelCategory cmc = new GlobalExceptionHandler.CrashModelCategory();
      cmc.name = "customization";
      cmc.attributes.put("info", mCustomization != null ? mCustomization.toString() : "no customization");
      cmc.attributes.put("class", mCustomization != null ? mCustomization.getClass().getName() : "no customization");
      cmc.attributes.put("versionName", getVersionName());
      crashConfig.customCrashReportData.add(cmc);

      GlobalExceptionHandler.CrashModelCategory cmc1 = new GlobalExceptionHandler.CrashModelCategory();
      cmc1.name = "clientconfig";
      cmc1.attributes.put("debug", "" + mApplicationParameter.debug);
      crashConfig.customCrashReportData.add(cmc1);

      crashConfig.debugMode = mApplicationParameter.debug;
      crashConfig.reportUrl = mApplicationParameter.crashManagerReportURL;

      crashConfig.useCustomHandler = mApplicationParameter.crashManager;
      crashConfig.res_img_icon = android.R.drawable.ic_dialog_alert;
      crashConfig.res_str_close = RWrapper.string.libwdy1_btn_close;
      crashConfig.res_str_send = RWrapper.string.libwdy1_btn_send;
      crashConfig.res_str_exceptionOccured = RWrapper.string.libwdy1_CrashHandler_exception_occured;
      crashConfig.res_str_yourReport = RWrapper.string.libwdy1_CrashHandler_yourReport;
      crashConfig.res_str_sendReportNotSuccessful = RWrapper.string.libwdy1_CrashHandler_sendUnsuccesful;
      crashConfig.res_str_sendReportSuccessful = RWrapper.string.libwdy1_CrashHandler_sendSuccesful;
      crashConfig.res_str_pleaseWait = RWrapper.string.libwdy1_CrashHandler_pleaseWait;

      crashConfig.res_wait_animationid = RWrapper.drawable.lib_wdy1_wait_anim_indeterminate;

      crashConfig.logFile = mLogFile != null ? mLogFile.getAbsolutePath() : null;
      return crashConfig;
   }

   /**
    * The configuration is built once and captured by the callback, so reports carry values from
    * init time, such as the log file set just before. On a crash it logs, writes the report
    * through onCrashed, then flushes the root logger.
    */
   protected void initCrashHandler()
   {
      final GlobalExceptionHandler.CrashConfiguration crashConfig = createCrashConfiguration();
      mGlobalExceptionHandler = new GlobalExceptionHandler(crashConfig);
      mGlobalExceptionHandler.setForwardCrash(true);
      mGlobalExceptionHandler.register(this, new GlobalExceptionHandler.OnCrashCallback()
         {

            @Override
            public void onCrash(Thread thread, Throwable throwable)
            {

               LogFactory.getRootLogger().w(WDYApplication.this.getClass(), "We are sorry, but this brilaro application has been crashed.");
               onCrashed(thread, throwable, crashConfig);
               LogFactory.getRootLogger().flush();

            }
         });
   }

   /**
    * Outside debug mode it takes the class name from the first availableCustomizations entry whose
    * packageName equals the running package, so a package listed twice uses its first entry; in
    * debug mode debugCustomization is used whatever the package. The class is created through its
    * no-argument constructor, and ContextCustomization instances get onCreate with this
    * application. A missing match or any reflection failure becomes a RuntimeException that leaves
    * onCreate, because it runs outside the try around init.
    */
   protected CustomClass initCustomization()
   {
      CustomClass _currentCustomization;
      if (!mApplicationParameter.debug)
      {
         String currentPackage = getApplicationInfo().packageName;
         String cname = null;
         for (CustomizeInfo ci : mApplicationParameter.availableCustomizations)
         {
            if (ci.packageName.equals(currentPackage))
            {
               cname = ci.className;
               break;
            }
         }

         Log.t(getClass(), "customization will instantiate ", cname);

         if (cname == null)
         {
            throw new RuntimeException("There is no definied customization for the current package " + currentPackage
                  + ". Please update your application parameters");
         }
         try
         {

            Class<?> clazz = Class.forName(cname);

            // The cast to the type parameter is unchecked, so a class of the wrong type is not
            // rejected here but only where the value is later used as that type.
            _currentCustomization = (CustomClass) clazz.newInstance();
            if (_currentCustomization instanceof ContextCustomization)
            {
               ((ContextCustomization) _currentCustomization).onCreate(WDYApplication.this);
            }

            return _currentCustomization;

         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      }
      else
      {
         try
         {
            Class<?> clazz = Class.forName(mApplicationParameter.debugCustomization.className);
            _currentCustomization = (CustomClass) clazz.newInstance();
            if (_currentCustomization instanceof ContextCustomization)
            {
               ((ContextCustomization) _currentCustomization).onCreate(WDYApplication.this);
            }
            return _currentCustomization;
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }

      }
   }

}
