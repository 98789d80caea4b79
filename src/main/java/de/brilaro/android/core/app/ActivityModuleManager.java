package de.brilaro.android.core.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.modules.ExceptionMissingModule;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the modules of one activity, in order of priority, and drives their creation: each module
 * is created, and once every module has reported setInitComplete all of them get onModuleReady.
 * Runnables posted to it run on the main thread.
 */
public class ActivityModuleManager implements IHandler
{
   /**
    * POST_SECURE: the runnable runs on the main thread, and is dropped when the activity is
    * finishing by then.
    */
   public enum MessageOption
   {
      POST_SECURE
   }

   private final Activity mContext;
   private final List<IActivityModule> mModules;
   private final Set<IActivityModule> mInitPending = new HashSet<IActivityModule>();
   /**
    * Bound to the main looper, so posted runnables run on the main thread whichever thread posts
    * them.
    */
   private final Handler mHandler = new Handler(Looper.getMainLooper());

   public ActivityModuleManager(Activity context, IActivityModule... modules)
   {
      mContext = context;
      mModules = new ArrayList<IActivityModule>(Arrays.asList(modules));
      // Highest priority first; Collections.sort is stable, so equal priorities keep the order
      // given.
      Collections.sort(mModules, new Comparator<IActivityModule>()
      {
         @Override
         public int compare(IActivityModule a, IActivityModule b)
         {
            return b.getPriority() - a.getPriority();
         }
      });
   }

   /**
    * Creates every module: onActivityCreate for all, then onModuleCreate for all. A module that
    * completes its init later (ASYNCHRONOUS) holds onModuleReady back until it does.
    */
   public void create()
   {
      // Filled before any callback, so a module completing inside onActivityCreate or
      // onModuleCreate cannot empty the set before the others are created.
      mInitPending.addAll(mModules);
      for (IActivityModule m : mModules)
         m.onActivityCreate(this);
      // Every module has had onActivityCreate before any gets onModuleCreate.
      for (IActivityModule m : new ArrayList<IActivityModule>(mModules))
         m.onModuleCreate(this);
   }

   public Activity getContext()
   {
      return mContext;
   }

   public List<IActivityModule> getModules()
   {
      // A read-only view of the live list.
      return Collections.unmodifiableList(mModules);
   }

   /**
    * The first module that is an instance of the given type.
    */
   public <T> T getModule(Class<T> type) throws ExceptionMissingModule
   {
      // Searches in priority order, so among several matches the highest priority wins.
      for (IActivityModule m : mModules)
         if (type.isInstance(m))
            return type.cast(m);
      throw new ExceptionMissingModule("no module of type " + type.getName());
   }

   public IActivityModule getModule(String id) throws ExceptionMissingModule
   {
      for (IActivityModule m : mModules)
         if (id.equals(m.getId()))
            return m;
      throw new ExceptionMissingModule("no module with id " + id);
   }

   /**
    * Marks the module's init as complete; the last one to complete makes every module ready.
    */
   public void setInitComplete(IActivityModule module)
   {
      // A duplicate or unknown module changes nothing, so readiness fires once, when the last
      // pending module completes. With no modules it never fires.
      if (mInitPending.remove(module) && mInitPending.isEmpty())
      {
         for (IActivityModule m : mModules)
            m.onModuleReady(this);
      }
   }

   /**
    * No delay, yet the runnable still runs on a later turn of the main loop, even when called on
    * it.
    */
   public void handle(Runnable runnable, MessageOption option)
   {
      postDelayed(runnable, option, 0);
   }

   public void postDelayed(final Runnable runnable, MessageOption option, long delayMillis)
   {
      // The finishing check runs when the runnable comes due, not when it is posted.
      mHandler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            if (!mContext.isFinishing())
               runnable.run();
         }
      }, delayMillis);
   }

   @Override
   public boolean post(Runnable runnable)
   {
      // Unlike handle, runs even when the activity is finishing.
      return mHandler.post(runnable);
   }

   @Override
   public boolean postDelayed(Runnable runnable, long delayMillis)
   {
      return mHandler.postDelayed(runnable, delayMillis);
   }

   @Override
   public void removeCallbacks(Runnable runnable)
   {
      // Only finds runnables posted through post or postDelayed(Runnable, long); those given to
      // handle are wrapped, so passing them here removes nothing.
      mHandler.removeCallbacks(runnable);
   }
}
