/*
 * Base for keyspace backends that keeps the owning pool and a list of observers, and passes
 * transaction events on to them. create stores the pool that getPool and isScrubbingEnabled read
 * later, so both need create to have run first. Subclasses call the protected notify methods as
 * their transactions start, read, write, delete, check existence, commit or roll back. Each call
 * reaches every registered observer in list order, and an exception thrown by one observer stops
 * delivery to the rest and goes to the caller.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspaceBackend;
import de.brilaro.keyvalue.IKeyspaceObserver;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.QuotaException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsKeyspace implements IKeyspaceBackend
{
   private IKeyspacePool            mPool;
   /**
    * A copy-on-write list lets notifyCorrupted iterate without the lock, while the other notify
    * methods and registration still lock it so that an index loop sees a fixed size.
    */
   private List<IKeyspaceObserver> mObserver = new CopyOnWriteArrayList<IKeyspaceObserver>();

   @Override
   public void create(IKeyspacePool pool, Map<String, String> properties) throws Exception
   {
      mPool = pool;
   }


   @Override
   public void registerObserver(IKeyspaceObserver o)
   {
      synchronized (mObserver)
      {
         // Removing first keeps each observer in the list at most once, and a re-registered
         // observer moves to the end, so it is notified last.
         unregisterObserver(o);
         mObserver.add(o);
      }
   }

    @Override
    public void unregisterObserver(IKeyspaceObserver o)
    {
        // This locks the list, so a removal waits for a running notification loop that reads the
        // list by index.
        synchronized (mObserver) {
            mObserver.remove(o);
        }
    }

    @Override
   public boolean scrub(boolean forceScrub) throws Exception
   {
      // Default for backends that do not scrub: nothing is done and false is returned.
      return false;
   }

    private boolean hasNoObserver() {
       // Reads the size without the lock, so an observer registered just after this check misses
       // that one event.
       return mObserver.size() == 0;
    }

   protected void notifyTransactionStart(IKeyspaceTransaction tx) throws QuotaException
   {
      if(hasNoObserver()) return;
      synchronized (mObserver)
      {
         // N is read under the same lock that registration and removal take, so another thread
         // cannot change the list under the index loop.
         final int N = mObserver.size();
         for (int i = 0; i < N; i++)
         {
            mObserver.get(i).onTransactionStarted(this, tx);
         }
      }

   }

   protected void notifyTransactionRead(IKeyspaceTransaction tx, IKey key, long size) throws QuotaException
   {
       if(hasNoObserver()) return;
      synchronized (mObserver)
      {
         final int N = mObserver.size();
         for (int i = 0; i < N; i++)
         {
            mObserver.get(i).onTransactionRead(this, tx, key, size);
         }
      }

   }

   protected void notifyTransactionWritten(IKeyspaceTransaction tx, IKey key, long old, long size) throws QuotaException
   {
       if(hasNoObserver()) return;
      synchronized (mObserver)
      {
         final int N = mObserver.size();
         for (int i = 0; i < N; i++)
         {
            mObserver.get(i).onTransactionWritten(this, tx, key, old, size);
         }
      }

   }

   protected void notifyTransactionDeleted(IKeyspaceTransaction tx, IKey key, long size) throws QuotaException
   {
       if(hasNoObserver()) return;
      synchronized (mObserver)
      {
         final int N = mObserver.size();
         for (int i = 0; i < N; i++)
         {
            mObserver.get(i).onTransactionDeleted(this, tx, key, size);
         }
      }

   }

   protected void notifyTransactionExists(IKeyspaceTransaction tx, IKey key) throws QuotaException
   {
       if(hasNoObserver()) return;
      synchronized (mObserver)
      {
         final int N = mObserver.size();
         for (int i = 0; i < N; i++)
         {
            mObserver.get(i).onTransactionExists(this, tx, key);
         }
      }

   }

   protected void notifyTransactionCommitted(IKeyspaceTransaction tx) throws Exception
   {
       if(hasNoObserver()) return;
      synchronized (mObserver)
      {
         final int N = mObserver.size();
         for (int i = 0; i < N; i++)
         {
            mObserver.get(i).onCommitted(this, tx);
         }
      }

   }

   protected void notifyTransactionRolledBack(IKeyspaceTransaction tx) throws Exception
   {

       if(hasNoObserver()) return;

      synchronized (mObserver)
      {
         final int N = mObserver.size();
         for (int i = 0; i < N; i++)
         {
            mObserver.get(i).onRolledback(this, tx);
         }
      }

   }

   protected void notifyCorrupted(Throwable cause)
   {
      // Unlike the other notify methods, this takes no lock: the copy-on-write iterator walks a
      // snapshot, so observers can be registered or removed while it runs.
      for (IKeyspaceObserver o : mObserver)
      {
         o.onFatalCorruption(this, cause);
      }

   }

   @Override
   public void finalize() throws Throwable
   {
      super.finalize();

   }

   @Override
   public IKeyspacePool getPool()
   {
      // Null until create has stored the pool.
      return mPool;
   }

   /**
    * Returns true if the enclosing keymanager options doesn't explicitly prevent noncritical scrubbings.
    */
   protected final boolean isScrubbingEnabled()
   {
      // Reads the flag through the pool, so this throws if called before create; the result is
      // logged on each call, to standard error when scrubbing is disallowed.
      final boolean b = !mPool.getManager().disAllowScrubbing();
      if (!b)
         System.err.println(getClass().getName() + ": Scrubbing is disabled and not allowed");
      else
         System.out.println(getClass().getName() + ": Scrubbing is enabled and allowed");
      return b;
   }

}
