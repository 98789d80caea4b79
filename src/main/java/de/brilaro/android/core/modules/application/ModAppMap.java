/*
 * An application-wide key-value store kept as a module. The plain methods work directly on one
 * HashMap. The activity-bound put also registers a callback with that activity's
 * ModActLifecycleCallbacks module, and this callback removes the key when the activity is
 * destroyed. The activity-bound remove unregisters the callback by building an equal one, because
 * the callbacks compare equal by their outer map and their key.
 */
package de.brilaro.android.core.modules.application;

import android.app.Activity;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.modules.ExceptionMissingModule;
import de.brilaro.android.core.modules.activity.ModActLifecycleCallbacks;
import de.brilaro.core.app.ModuleDependency;

import java.util.HashMap;

public class ModAppMap extends AbsModule
{
   public static final String MOD_ID_MAP = "de.brilaro.android.core.modules.application.ModAppMap";
   /**
    * A HashMap, so null keys and null values are accepted, and there is a single entry per key.
    */
   private HashMap<Object, Object> mMap = new HashMap<Object, Object>();

   public ModAppMap()
   {
      super(MOD_ID_MAP);
   }
   
   public ModAppMap(String moduleId, ModuleDependency... moduleDependency)
   {
      super(moduleId, moduleDependency);
   }

   public void put(Object key, Object value)
   {
      mMap.put(key, value);
   }

   public Object get(Object key)
   {
      return mMap.get(key);
   }

   public Object remove(Object key)
   {
      return mMap.remove(key);
   }

   public boolean containsKey(Object key)
   {
      return mMap.containsKey(key);
   }

   public void clear()
   {
      mMap.clear();
   }

   public void put(IActivity activity, Object key, Object value) throws ExceptionMissingModule
   {
      // The value is stored before the callback is registered, so it is already visible even if
      // the registration fails.
      mMap.put(key, value);
      getCallbacks(activity).register(new MyActivityLifecycleCallback(key));
   }

   public Object remove(IActivity activity, Object key)
   {
      // A fresh callback works here because equals and hashCode match it to the one registered for
      // the same key on this map.
      getCallbacks(activity).unregister(new MyActivityLifecycleCallback(key));
      return mMap.remove(key);
   }

   private ModActLifecycleCallbacks getCallbacks(IActivity activity)
   {
      // The callback module of the given activity, so an entry goes when its own activity is
      // destroyed.
      ActivityModuleManager am = activity.getModuleManager();
      // The module is looked up in the given activity's own manager, so each entry is tied to that
      // activity's lifecycle.
      return am.getModule(ModActLifecycleCallbacks.class);
   }

   private class MyActivityLifecycleCallback implements ModActLifecycleCallbacks.ActivityLifecycleCallback
   {

      private Object mKey;

      public MyActivityLifecycleCallback(Object key)
      {
         mKey = key;
      }

      @Override
      public void onPause(Activity activity)
      {
         //noop
      }

      @Override
      public void onResume(Activity activity)
      {
         // noop
      }

      @Override
      public void onDestroy(Activity activity)
      {
         // Removes whatever value is under the key when the activity is destroyed, even a value
         // that a later plain put stored under that key.
         mMap.remove(mKey);
      }

      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         // Mixes in the outer map's identity hash, since neither this module nor its base
         // overrides hashCode. Callbacks from two map instances with the same key therefore hash
         // and compare as different.
         result = prime * result + getOuterType().hashCode();
         result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         MyActivityLifecycleCallback other = (MyActivityLifecycleCallback) obj;
         if (!getOuterType().equals(other.getOuterType()))
            return false;
         // Two null keys count as equal, matching the null handling in hashCode.
         if (mKey == null)
         {
            if (other.mKey != null)
               return false;
         }
         else
            if (!mKey.equals(other.mKey))
               return false;
         return true;
      }

      private ModAppMap getOuterType()
      {
         return ModAppMap.this;
      }
   }
}
