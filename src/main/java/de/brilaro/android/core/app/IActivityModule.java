package de.brilaro.android.core.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.List;

/**
 * A module of an activity's life cycle, driven by the ActivityModuleManager. The boolean callbacks
 * return true when the module consumed the event.
 */
public interface IActivityModule
{
   /** Modules of higher priority are called first. */
   int getPriority();

   /**
    * Identifies the module; AbsModule takes it in its constructor, and ModActLifecycleCallbacks
    * uses its class name.
    */
   String getId();

   /**
    * AbsModule returns null here when it was built with a null dependency array.
    */
   List<ModuleDependency> getDependencies();

   void reset(ActivityModuleManager manager);

   /**
    * AbsModule keeps the manager here; before this call its getModuleManager returns null and
    * getContext fails.
    */
   void onActivityCreate(ActivityModuleManager manager);

   /**
    * SYNCHRONOUS when the module has called setInitComplete before returning, ASYNCHRONOUS when it
    * calls it later.
    */
   ModuleLifecycle onModuleCreate(ActivityModuleManager manager);

   /** Called once every module of the activity has completed its init. */
   void onModuleReady(ActivityModuleManager manager);

   void onActivityPostCreate(ActivityModuleManager manager, Bundle savedInstanceState);

   void onActivityResume(ActivityModuleManager manager);

   void onActivityPause(ActivityModuleManager manager);

   boolean onActivityResult(ActivityModuleManager manager, int requestCode, int resultCode, Intent data);

   boolean onActivityKeyDown(ActivityModuleManager manager, int keyCode, KeyEvent event);

   boolean onActivityKeyUp(ActivityModuleManager manager, int keyCode, KeyEvent event);

   boolean onActivityCreateOptionsMenu(ActivityModuleManager manager, Menu menu);

   boolean onActivityOptionsItemSelected(ActivityModuleManager manager, MenuItem item);

   void onCrash(ActivityModuleManager manager, Thread thread, Throwable e);
}
