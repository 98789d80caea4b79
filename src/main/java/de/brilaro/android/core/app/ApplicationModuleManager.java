package de.brilaro.android.core.app;

import android.app.Application;

import de.brilaro.android.core.modules.ExceptionMissingModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the modules of the application, in order of priority, and drives their creation: each
 * module is created, and once every module has reported setInitComplete all of them get
 * onModuleReady.
 */
public class ApplicationModuleManager
{
   private final Application mContext;
   private final List<IApplicationModule> mModules;
   private final Set<IApplicationModule> mInitPending = new HashSet<IApplicationModule>();

   public ApplicationModuleManager(Application context, IApplicationModule... modules)
   {
      mContext = context;
      mModules = new ArrayList<IApplicationModule>(Arrays.asList(modules));
      // Highest priority first; Collections.sort is stable, so equal priorities keep the order
      // given.
      Collections.sort(mModules, new Comparator<IApplicationModule>()
      {
         @Override
         public int compare(IApplicationModule a, IApplicationModule b)
         {
            return b.getPriority() - a.getPriority();
         }
      });
   }

   /**
    * Creates every module: onApplicationCreate for all, then onModuleCreate for all.
    */
   public void create()
   {
      // Filled before any callback, so a module completing inside onApplicationCreate cannot
      // trigger onModuleReady before the others are created.
      mInitPending.addAll(mModules);
      for (IApplicationModule m : mModules)
         m.onApplicationCreate(this);
      // Every module has had onApplicationCreate before any gets onModuleCreate.
      for (IApplicationModule m : new ArrayList<IApplicationModule>(mModules))
         m.onModuleCreate(this);
   }

   public Application getContext()
   {
      return mContext;
   }

   /**
    * The first module that is an instance of the given type.
    */
   public <T> T getModule(Class<T> type) throws ExceptionMissingModule
   {
      // First match in priority order.
      for (IApplicationModule m : mModules)
         if (type.isInstance(m))
            return type.cast(m);
      throw new ExceptionMissingModule("no module of type " + type.getName());
   }

   public IApplicationModule getModule(String id) throws ExceptionMissingModule
   {
      for (IApplicationModule m : mModules)
         if (id.equals(m.getId()))
            return m;
      throw new ExceptionMissingModule("no module with id " + id);
   }

   /**
    * Marks the module's init as complete; the last one to complete makes every module ready.
    */
   public void setInitComplete(IApplicationModule module)
   {
      // Duplicates and unknown modules change nothing, so readiness fires once, when the last
      // pending module completes. With no modules it never fires.
      if (mInitPending.remove(module) && mInitPending.isEmpty())
      {
         for (IApplicationModule m : mModules)
            m.onModuleReady(this);
      }
   }
}
