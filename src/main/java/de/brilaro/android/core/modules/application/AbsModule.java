/*
 * A base implementation of the application module interface. It stores an id and an optional
 * dependency list, and it keeps the manager passed to onApplicationCreate. In onModuleCreate it
 * reports itself as initialized straight away. Every other lifecycle hook is empty, so subclasses
 * override only what they need. getContext works only after onApplicationCreate has stored the
 * manager; before that the field is null and the call throws a NullPointerException.
 */
package de.brilaro.android.core.modules.application;

import android.app.Application;
import android.content.res.Configuration;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.app.IApplicationModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.List;

public class AbsModule implements IApplicationModule
{
   /**
    * Null when the dependency array is passed explicitly as null; otherwise it holds the given
    * dependencies in their original order.
    */
   private List<ModuleDependency> mModuleDependencies;
   private String mId;
   private ApplicationModuleManager mApplicationModuleManager;

   public AbsModule(String moduleId, ModuleDependency... moduleDependency)
   {
      // Example: new AbsModule("x") gets an empty varargs array and so an empty list, while new
      // AbsModule("x", (ModuleDependency[]) null) leaves the list null.
      if (moduleDependency != null)
      {
         mModuleDependencies = new ArrayList<ModuleDependency>(moduleDependency.length);
         for (int i = 0, n = moduleDependency.length; i < n; i++)
            mModuleDependencies.add(moduleDependency[i]);
      }
      mId = moduleId;
   }

   @Override
   public int getPriority()
   {
      // Default priority is zero; subclasses such as the window-features module return their own
      // value.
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
      // Returns the stored list itself, not a copy, and it may be null (see the constructor).
      return mModuleDependencies;
   }

   @Override
   public void reset(ApplicationModuleManager applicationModuleManager)
   {

   }

   @Override
   public void onApplicationCreate(ApplicationModuleManager applicationModuleManager)
   {
      // The only place the manager is stored; getContext and getModuleManager depend on this call.
      mApplicationModuleManager = applicationModuleManager;
   }

   @Override
   public ModuleLifecycle onModuleCreate(ApplicationModuleManager applicationModuleManager)
   {
      // Completion is signalled before returning SYNCHRONOUS. A subclass that does its work first
      // and then calls super finishes that work before completion is reported. An override that
      // does not call super leaves setInitComplete uncalled for this module.
      applicationModuleManager.setInitComplete(this);
      return ModuleLifecycle.SYNCHRONOUS;
   }

   @Override
   public void onModuleReady(ApplicationModuleManager applicationModuleManager)
   {
      
   }

   @Override
   public void onModuleReady(ActivityModuleManager activityModuleManager)
   {
      
   }

   @Override
   public void onActivityRegistered(ApplicationModuleManager applicationModuleManager,
                                    IActivity iactivity)
   {
      
   }

   @Override
   public void onActivityUnregistered(ApplicationModuleManager applicationModuleManager,
                                      IActivity iactivity)
   {
      
   }

   @Override
   public void onApplicationConfigurationChanged(ApplicationModuleManager applicationModuleManager,
                                                 Configuration configuration)
   {
      
   }

   @Override
   public void onApplicationLowMemory(ApplicationModuleManager applicationModuleManager)
   {
      
   }

   @Override
   public void onApplicationCrash(ApplicationModuleManager applicationModuleManager,
                                  Thread paramThread,
                                  Throwable paramThrowable)
   {
      
   }

   /**
    * Returns the application context of the module manager.
    * @return the application context. Only usable after onApplicationCreate has been called.
    */
   public Application getContext()
   {
      // Throws a NullPointerException if onApplicationCreate has not run yet.
      return mApplicationModuleManager.getContext();
   }

   /**
    * Returns the module manager of the application life cycle.
    * @return the module manager passed to onApplicationCreate.
    */
   public ApplicationModuleManager getModuleManager(){
      return mApplicationModuleManager;
   }
}
