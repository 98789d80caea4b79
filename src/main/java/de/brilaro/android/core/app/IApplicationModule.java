package de.brilaro.android.core.app;

import android.content.res.Configuration;

import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.List;

/**
 * A module of the application life cycle, driven by the ApplicationModuleManager.
 */
public interface IApplicationModule
{
   /** Modules of higher priority are called first. */
   int getPriority();

   /**
    * Identifies the module among the modules of the application.
    */
   String getId();

   /**
    * The dependencies this module declares, as ModuleDependency entries.
    */
   List<ModuleDependency> getDependencies();

   void reset(ApplicationModuleManager applicationModuleManager);

   void onApplicationCreate(ApplicationModuleManager applicationModuleManager);

   /**
    * SYNCHRONOUS when the module has called setInitComplete before returning, ASYNCHRONOUS when it
    * calls it later.
    */
   ModuleLifecycle onModuleCreate(ApplicationModuleManager applicationModuleManager);

   /** Called once every module of the application has completed its init. */
   void onModuleReady(ApplicationModuleManager applicationModuleManager);

   /** Called once every module of an activity has completed its init. */
   void onModuleReady(ActivityModuleManager activityModuleManager);

   /**
    * Called with the IActivity that was registered with the application.
    */
   void onActivityRegistered(ApplicationModuleManager applicationModuleManager, IActivity iactivity);

   void onActivityUnregistered(ApplicationModuleManager applicationModuleManager, IActivity iactivity);

   void onApplicationConfigurationChanged(ApplicationModuleManager applicationModuleManager,
                                          Configuration configuration);

   void onApplicationLowMemory(ApplicationModuleManager applicationModuleManager);

   /**
    * Receives the thread that crashed and the throwable it failed with.
    */
   void onApplicationCrash(ApplicationModuleManager applicationModuleManager, Thread paramThread,
                           Throwable paramThrowable);
}
