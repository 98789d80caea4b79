/*
 * Gives activity modules a do-nothing base. Each lifecycle callback of IActivityModule is empty or
 * returns false so the event passes on, the priority is 0, and onModuleCreate reports init done at
 * once. The only state is the id, the dependency list built from the constructor's varargs, and
 * the manager stored by onActivityCreate. getContext and getModuleManager read that manager, so
 * onActivityCreate must run before either of them is called. A subclass that overrides
 * onActivityCreate has to call super to keep the manager.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity module with empty lifecycle callbacks that consume no event; it keeps the manager
 * received in onActivityCreate.
 */
public class AbsModule implements IActivityModule
{
   private List<ModuleDependency> mModuleDependencies;
   private String mId;
   private ActivityModuleManager mActivityModuleManager;

   public AbsModule(String moduleId, ModuleDependency... moduleDependency)
   {
      // Calling with no dependencies passes an empty array and gives an empty list; only an
      // explicit null array leaves the list null, and getDependencies then returns null.
      if (moduleDependency != null)
      {
         mModuleDependencies = new ArrayList<ModuleDependency>(moduleDependency.length);
         for (ModuleDependency d : moduleDependency)
            mModuleDependencies.add(d);
      }
      mId = moduleId;
   }

   @Override
   public int getPriority()
   {
      return 0;
   }

   @Override
   public String getId()
   {
      return mId;
   }

   @Override
   public List<ModuleDependency> getDependencies()
   {
      // Returns the list itself, not a copy, so a caller's change alters this module's
      // dependencies.
      return mModuleDependencies;
   }

   @Override
   public void reset(ActivityModuleManager manager)
   {
   }

   @Override
   public void onActivityCreate(ActivityModuleManager manager)
   {
      // getContext and getModuleManager depend on this call.
      mActivityModuleManager = manager;
   }

   /**
    * Marks initialization complete immediately; subclasses that finish later must override this.
    */
   @Override
   public ModuleLifecycle onModuleCreate(ActivityModuleManager manager)
   {
      manager.setInitComplete(this);
      return ModuleLifecycle.SYNCHRONOUS;
   }

   @Override
   public void onModuleReady(ActivityModuleManager manager)
   {
   }

   @Override
   public void onActivityPostCreate(ActivityModuleManager manager, Bundle savedInstanceState)
   {
   }

   @Override
   public void onActivityResume(ActivityModuleManager manager)
   {
   }

   @Override
   public void onActivityPause(ActivityModuleManager manager)
   {
   }

   @Override
   public boolean onActivityResult(ActivityModuleManager manager, int requestCode, int resultCode, Intent data)
   {
      return false;
   }

   @Override
   public boolean onActivityKeyDown(ActivityModuleManager manager, int keyCode, KeyEvent event)
   {
      return false;
   }

   @Override
   public boolean onActivityKeyUp(ActivityModuleManager manager, int keyCode, KeyEvent event)
   {
      return false;
   }

   @Override
   public boolean onActivityCreateOptionsMenu(ActivityModuleManager manager, Menu menu)
   {
      return false;
   }

   @Override
   public boolean onActivityOptionsItemSelected(ActivityModuleManager manager, MenuItem item)
   {
      return false;
   }

   @Override
   public void onCrash(ActivityModuleManager manager, Thread thread, Throwable e)
   {
   }

   /**
    * The activity of the module manager; only usable after onActivityCreate has been called.
    */
   public Activity getContext()
   {
      // Before onActivityCreate the manager field is still null, so this throws a
      // NullPointerException.
      return mActivityModuleManager.getContext();
   }

   public ActivityModuleManager getModuleManager()
   {
      // Null until onActivityCreate has run.
      return mActivityModuleManager;
   }
}
