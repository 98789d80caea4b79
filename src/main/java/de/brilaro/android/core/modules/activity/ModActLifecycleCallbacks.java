/*
 * Relays its own activity's resume, pause and destroy to registered listeners. It does this by
 * hooking an application-wide lifecycle callback in onActivityCreate. The application reports
 * every activity, so each handler first checks that the activity is the one this module's manager
 * belongs to. The hook unregisters itself after the destroy has been relayed.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import de.brilaro.android.core.app.ActivityModuleManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Passes the pause, resume and destroy of its activity to the callbacks registered with it. Equal
 * callbacks are registered once.
 */
public class ModActLifecycleCallbacks extends AbsModule
{
   public interface ActivityLifecycleCallback
   {
      void onPause(Activity activity);

      void onResume(Activity activity);

      void onDestroy(Activity activity);
   }

   /**
    * Dispatch follows the order in which callbacks were registered.
    */
   private final Set<ActivityLifecycleCallback> mCallbacks = new LinkedHashSet<ActivityLifecycleCallback>();

   public ModActLifecycleCallbacks()
   {
      super(ModActLifecycleCallbacks.class.getName());
   }

   public void register(ActivityLifecycleCallback callback)
   {
      mCallbacks.add(callback);
   }

   public void unregister(ActivityLifecycleCallback callback)
   {
      mCallbacks.remove(callback);
   }

   @Override
   public void onActivityCreate(ActivityModuleManager manager)
   {
      // The super call stores the manager that getContext and getModuleManager rely on.
      super.onActivityCreate(manager);
      final Activity own = manager.getContext();
      own.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
      {
         public void onActivityResumed(Activity activity)
         {
            // Iterating over a copy lets a callback register or unregister during dispatch without
            // a ConcurrentModificationException on the set.
            if (activity == own)
               for (ActivityLifecycleCallback c : new ArrayList<ActivityLifecycleCallback>(mCallbacks))
                  c.onResume(activity);
         }

         public void onActivityPaused(Activity activity)
         {
            if (activity == own)
               for (ActivityLifecycleCallback c : new ArrayList<ActivityLifecycleCallback>(mCallbacks))
                  c.onPause(activity);
         }

         public void onActivityDestroyed(Activity activity)
         {
            if (activity != own)
               return;
            for (ActivityLifecycleCallback c : new ArrayList<ActivityLifecycleCallback>(mCallbacks))
               c.onDestroy(activity);
            // Removing the hook once the activity is destroyed stops the application from holding
            // the destroyed activity through this callback.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
         }

         public void onActivityCreated(Activity activity, Bundle savedInstanceState)
         {
         }

         public void onActivityStarted(Activity activity)
         {
         }

         public void onActivityStopped(Activity activity)
         {
         }

         public void onActivitySaveInstanceState(Activity activity, Bundle outState)
         {
         }
      });
   }
}
