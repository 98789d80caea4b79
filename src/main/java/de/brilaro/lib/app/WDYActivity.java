/*
 * Connects a WDYApplication's startup, licence check and version control to this activity's
 * dialogs. Each callback may come from a background thread, so it posts its work with
 * runOnUiThread, and the two dialog fields and the startup flag are changed on the UI thread. The
 * licence dialog is created lazily by getLicensingControlDialog and shown as soon as it is made.
 * It is dismissed and cleared when the licence turns valid or startup completes. The update
 * progress dialog exists from the user's choice to update until the download finishes or fails,
 * and onStartupComplete runs at most once for each activity instance.
 */
package de.brilaro.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.brilaro.lib.customization.Customization;
import de.brilaro.lib.licensing.LicensingControl;
import de.brilaro.lib.licensing.LicensingControlDialog;
import de.brilaro.lib.utils.Log;

/**
 * Basic activity of a brilaro application. It registers at its {@link WDYApplication} and receives
 * its calls: update questions, licence results, inconsistencies and the startup progress. These
 * calls may come from any thread; they are handled on the UI thread. The subclass builds its UI in
 * {@link #onStartupComplete()}, which runs once the application's startup has completed.
 */
public abstract class WDYActivity<CustomClass, App extends WDYApplication<CustomClass>> extends Activity
{
   /**
    * Null until first needed; set back to null when a valid licence or completed startup dismisses
    * it, so a later failure creates and shows a fresh dialog.
    */
   private LicensingControlDialog mLicensingControlDialog;
   /**
    * Non-null only between the user choosing Update and the end or failure of the download;
    * progress that arrives while it is null is dropped.
    */
   private ProgressDialog mUpdateProgressDialog;
   /**
    * Keeps a repeated completion notice, such as the one sent again after a retried licence check,
    * from building the UI twice.
    */
   private boolean mStartupComplete = false;

   @SuppressWarnings("unchecked")
   public App getWDYApplication()
   {
      // At runtime the cast only checks against WDYApplication; a mismatched App type fails later,
      // where the caller uses the result.
      return (App) getApplication();
   }

   /**
    * Called on the UI thread once, when the startup of the application has completed.
    */
   protected abstract void onStartupComplete();

   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);

      // The dialog opens in its checking state and cannot be cancelled, so it covers the UI until
      // a licence result or startup completion removes it.
      LicensingControl lc = getWDYApplication().getLicenseControl();
      if (lc != null && !lc.isLicenseValid())
      {
         getLicensingControlDialog().setToCheckingLicense();
      }
      // Registered after the subclass' onCreate, so replayed operations find it complete.
      getWDYApplication().registerActivity(this);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      getWDYApplication().setFirstActivityHasBeenResumed();
   }

   @Override
   protected void onDestroy()
   {
      getWDYApplication().unregisterActivity(this);
      // Dialogs still showing when their activity is destroyed would leak their windows, so both
      // are dismissed here.
      if (mLicensingControlDialog != null)
      {
         mLicensingControlDialog.dismiss();
      }
      if (mUpdateProgressDialog != null)
      {
         mUpdateProgressDialog.dismiss();
      }
      super.onDestroy();
   }

   public void onApplicationStartupProgress(final WDYApplication.StartupInfo info)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // All three must hold: the info reports completion, this is the first completion seen,
            // and the activity is not finishing. A second notice with startupComplete true finds
            // mStartupComplete already set and does nothing.
            if (info.isStartupComplete() && !mStartupComplete && !isFinishing())
            {
               // Set before onStartupComplete runs, so a completion notice posted during the
               // subclass' UI setup is ignored.
               mStartupComplete = true;
               if (mLicensingControlDialog != null)
               {
                  // Cleared so the UI built next is not hidden behind the blocking licence dialog.
                  mLicensingControlDialog.dismiss();
                  mLicensingControlDialog = null;
               }
               onStartupComplete();
            }
         }
      });
   }

   public void onApplicationInconsistent(final Throwable t)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // Nothing is shown for an activity that is going away.
            if (isFinishing())
               return;
            // Cannot be cancelled, so the user must choose between reinitialising the application
            // and closing this activity.
            new AlertDialog.Builder(WDYActivity.this).setMessage("The application can't start: " + t.getLocalizedMessage())
                  .setCancelable(false).setPositiveButton("Try again", new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        getWDYApplication().reinitApplication();
                     }
                  }).setNegativeButton("Close app", new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        finish();
                     }
                  }).show();
         }
      });
   }

   public void setVersionControlAskForUpdate()
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            new AlertDialog.Builder(WDYActivity.this).setMessage("A new version is available. Do you want to update now?")
                  .setCancelable(false).setPositiveButton("Update", new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // The progress dialog exists before startUpdateProcess is called, so the
                        // first progress callback finds it.
                        mUpdateProgressDialog = new ProgressDialog(WDYActivity.this);
                        mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mUpdateProgressDialog.setMessage("Downloading update ...");
                        // The maximum matches setVersionControlDownloadProgress, which scales a
                        // fraction by 100.
                        mUpdateProgressDialog.setMax(100);
                        mUpdateProgressDialog.setCancelable(false);
                        mUpdateProgressDialog.show();
                        getWDYApplication().startUpdateProcess();
                     }
                  }).setNegativeButton("Later", new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        getWDYApplication().cancelUpdateProcess();
                     }
                  }).show();
         }
      });
   }

   public void setVersionControlDownloadProgress(final float progress)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (mUpdateProgressDialog != null)
            {
               // The fraction is truncated: a progress of 0.456 gives 45.6, shown as 45.
               mUpdateProgressDialog.setProgress((int) (progress * 100));
            }
         }
      });
   }

   public void setVersionControlDownloadFinished()
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (mUpdateProgressDialog != null)
            {
               mUpdateProgressDialog.dismiss();
               mUpdateProgressDialog = null;
            }
         }
      });
   }

   /**
    * A failed check lets the application go on by itself; a failed download is given up, so the
    * startup goes on without the update.
    */
   public void setVersionControlError(final Exception e)
   {
      // Logged at once on the calling thread; only the dialog handling is posted.
      Log.e(getClass(), e, "version control failed");
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (mUpdateProgressDialog != null)
            {
               // Cleared before cancelling, so a later finish or error notice finds no dialog and
               // does nothing.
               mUpdateProgressDialog.dismiss();
               mUpdateProgressDialog = null;
               getWDYApplication().cancelUpdateProcess();
            }
         }
      });
   }

   public void setLicenseControlValidSerialKey(final boolean valid)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // A valid key removes any licence dialog; an invalid one creates it or reuses the
            // existing one in its expired state, unless the activity is finishing.
            if (valid)
            {
               if (mLicensingControlDialog != null)
               {
                  mLicensingControlDialog.dismiss();
                  mLicensingControlDialog = null;
               }
            }
            else if (!isFinishing())
            {
               getLicensingControlDialog().setToLicenseExpired();
            }
         }
      });
   }

   public void setLicenseControlError(final Exception e)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if (!isFinishing())
            {
               // Reuses the single dialog and switches it to its error state with the exception.
               getLicensingControlDialog().setToError(e);
            }
         }
      });
   }

   private LicensingControlDialog getLicensingControlDialog()
   {
      // One dialog per activity: it is configured and shown only when created, and later calls
      // just return it so that callers can switch its state.
      if (mLicensingControlDialog == null)
      {
         mLicensingControlDialog = new LicensingControlDialog(this);
         Object custom = getWDYApplication().getCustomization();
         // Only a Customization supplies the contact details and email texts; any other
         // customization object leaves the dialog's own defaults.
         if (custom instanceof Customization)
         {
            Customization c = (Customization) custom;
            mLicensingControlDialog.setContactDetails(c.getLicenseContactDetails());
            mLicensingControlDialog.setContactEmailAddress(c.getLicenseContactEmailAddress());
            mLicensingControlDialog.setContactEmailSubject(c.getLicenseContactSubject());
            mLicensingControlDialog.setContactEmailText(c.getLicenseContactEmailText());
         }
         // Back cannot dismiss it, so it goes away only through a licence result, completed
         // startup or the user's close choice.
         mLicensingControlDialog.setCancelable(false);
         mLicensingControlDialog.setListener(new LicensingControlDialog.LicensingControlDialogListener()
         {
            @Override
            public void onContactUs()
            {
            }

            @Override
            public void onTryAgain()
            {
               // Shows the checking state again before the new check begins.
               mLicensingControlDialog.setToCheckingLicense();
               final WDYApplication<CustomClass> app = getWDYApplication();
               app.checkForLicense(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // The first startup has already run to its end while the licence was not
                     // valid, so its completion is announced again; the application holds it
                     // back unless the licence is valid now.
                     if (app.isStartupComplete())
                     {
                        WDYApplication.StartupInfo info = new WDYApplication.StartupInfo();
                        // A fresh StartupInfo marked complete; mStartupComplete keeps it from
                        // building the UI a second time if it was already built.
                        info.startupComplete = true;
                        app.notifyStartupProgress(info);
                     }
                  }
               });
            }

            @Override
            public void onCloseApp()
            {
               // Closes this activity only.
               finish();
            }
         });
         mLicensingControlDialog.show();
      }
      return mLicensingControlDialog;
   }
}
