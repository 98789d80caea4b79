/*
 * Passes read and every mutating call to the wrapped connection as tasks on one executor, so the
 * caller returns before the work runs. Each query that must return a value at once throws a
 * RuntimeException, and a callback form of exists takes the place of the blocking one. An error
 * thrown inside a task is only printed and logged by SecureRunnable, because the caller has
 * already returned. close shuts the executor down and closes the wrapped connection from a
 * separate thread once the queued tasks are done.
 */
package de.brilaro.lib.io.nfs.impl;

import android.content.Context;

import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.Partition;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.view.AsyncTaskCallback;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a connection so mutating calls run in order on a worker thread and return at once;
 * blocking queries throw instead.
 */
public class AsyncPersistenceConnectionWrapper implements PersistenceConnection
{
   
   /**
    * Does all the real work; getAndroidContext and isClosed call it directly, without going
    * through the queue.
    */
   private PersistenceConnection mConnection;
   private ExecutorService mThreadPool;
   
   public AsyncPersistenceConnectionWrapper(PersistenceConnection toWrap, int threads)
   {
      mConnection = toWrap;
      // One thread runs the wrapped calls one after another, in the order they were made, so a
      // delete or rewrite of a key never runs before the write it follows; threads is not used.
      mThreadPool = Executors.newSingleThreadExecutor();
   }
   
   /**
    * Throws unconditionally, like every other method here that returns a value; the exception is
    * unchecked, so callers never see the declared IOException.
    */
   @Override
   public <E> E openDirect(String partition, Key hc, Class<E> clazz) throws IOException
   {
      throw new RuntimeException("call to disabled blocking method");
      
   }
   
   /**
    * Only queues the call, so the transaction's callbacks run on the executor thread; once close
    * has shut the executor down, execute throws RejectedExecutionException.
    */
   @Override
   public <E> void read(final String partition, final Key hc, final IOTransferable<E> transaction) throws IOException
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mConnection.read(partition, hc, transaction);
         }
         
      });
      
   }
   
   @Override
   public <E> void write(final String partition, final Key hc, final IOTransferable<E> transaction) throws IOException
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mConnection.write(partition, hc, transaction);
         }
         
      });
   }
   
   @Override
   public void delete(final String partition, final Key hc) throws IOException
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mConnection.delete(partition, hc);
         }
      });
      
   }
   
   /**
    * Checks asynchronously whether the entry exists and reports the result, or the error, to the
    * callback.
    */
   public void exists(final String partition, final Key hc, final AsyncTaskCallback<Boolean> cb)
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            // All callback methods run on the executor thread. If a callback throws,
            // SecureRunnable only logs it.
            cb.onStart();
            boolean b;
            try
            {
               b = mConnection.exists(partition, hc);
            }
            catch (Throwable t)
            {
               // On failure the method returns early, so onProgress and onResult are skipped and
               // the callback gets onFail alone.
               cb.onFail(t);
               return;
            }
            cb.onProgress(1.0f);
            cb.onResult(b);
         }
      });
   }
   
   /**
    * The blocking form is disabled; use the callback overload above, which runs the same check on
    * the executor.
    */
   @Override
   public boolean exists(String partition, Key hc) throws IOException
   {
      throw new RuntimeException("call to disabled blocking method");
   }
   
   @Override
   public void partitionCreate(final String partition, final PartitionOptions options) throws IOException
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mConnection.partitionCreate(partition, options);
         }
      });
   }
   
   @Override
   public void partitionDelete(final String partition) throws IOException
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mConnection.partitionDelete(partition);
         }
      });
   }
   
   @Override
   public boolean partitionExists(String partition) throws IOException
   {
      throw new RuntimeException("call to disabled blocking method");
   }
   
   @Override
   public long getUsedBytes(String partition) throws IOException
   {
      throw new RuntimeException("call to disabled blocking method");
   }
   
   @Override
   public long getUsedBytes(String partition, Key key) throws IOException
   {
      throw new RuntimeException("call to disabled blocking method");
   }
   
   @Override
   public List<Partition> getPartitions() throws IOException
   {
      throw new RuntimeException("call to disabled blocking method");
   }
   
   @Override
   public void dropAll() throws IOException
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mConnection.dropAll();
         }
      });
      
   }
   
   @Override
   public Iterator<Key> listEntries(String partition) throws IOException
   {
      throw new RuntimeException("call to disabled blocking method");
   }
   
   @Override
   public Context getAndroidContext()
   {
      return mConnection.getAndroidContext();
   }
   
   /**
    * False tells callers that results arrive later through transactions or callbacks, not as
    * return values.
    */
   @Override
   public boolean isSynchron()
   {
      return false;
   }
   
   @Override
   public void close() throws IOException
   {
      // The pool is shut down, and close runs once every task submitted before it has finished.
      mThreadPool.shutdown();
      // Waiting happens on a separate thread so close returns at once; Long.MAX_VALUE milliseconds
      // means in effect no timeout.
      new Thread(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            mConnection.close();
         }
      }).start();
   }
   
   @Override
   public boolean isClosed() throws IOException
   {
      // Not queued: this stays false until the background thread started by close has closed the
      // wrapped connection.
      return mConnection.isClosed();
   }
   
   @Override
   public void flush(final String partition) throws IOException
   {
      mThreadPool.execute(new SecureRunnable()
      {
         
         @Override
         public void runSecure() throws Throwable
         {
            mConnection.flush(partition);
         }
      });
      
   }
   
   /**
    * Catches every Throwable from runSecure and only prints and logs it, so a failing task never
    * reaches the executor. Tasks queued after it still run in order.
    */
   private abstract class SecureRunnable implements Runnable
   {
      
      public abstract void runSecure() throws Throwable;
      
      @Override
      public void run()
      {
         try
         {
            runSecure();
         }
         catch (Throwable t)
         {
            t.printStackTrace();
            Log.e(getClass(), t);
         }
         
      }
   }
   
}
