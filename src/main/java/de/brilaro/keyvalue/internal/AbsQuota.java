/*
 * Tracks the bytes stored in a keyspace and, after each commit, deletes keys from it in
 * least-read-count or oldest-read order once a size limit is passed. create opens a key manager in
 * the quota directory for per-key metadata (read count, size, timestamp), restores the byte total
 * from a counter file, and registers itself as the keyspace's observer. Each started transaction
 * gets a TransactionTracker that folds the read, write and delete callbacks into one pending
 * operation per key. On commit these are replayed into the key manager and the byte total under
 * the instance lock, and then enforceQuota runs; a rollback drops the tracker. flush and destroy
 * write the total back to disk.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import std.Lang;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspaceBackend;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IQuota;
import de.brilaro.keyvalue.Key;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.QuotaException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The abstract layer for Quota implementations. This should simplify the implementation of new quotas
 *
 */
public abstract class AbsQuota implements IQuota
{
   private boolean                                                         mDestroyed;
   private static final boolean                                            DEBUG         = false;
   private IKeyspaceBackend                                                mKeyspace;
   private DefaultKeymanager                                               mKeymanager;
   /**
    * Keyed by object identity rather than equals; the wrapper synchronizes each put, get and
    * remove.
    */
   private Map<IKeyspaceTransaction, TransactionTracker>                   mRunningTransactions = Collections
         .synchronizedMap(new IdentityHashMap<IKeyspaceTransaction, TransactionTracker>());
   /**
    * Orders metadata entries ascending, so the first entries after sorting are purged first; stays
    * null when the purge mode is NONE.
    */
   private Comparator<DATEntry>                                            mComp;
   private KeyspacePropertiesBuilder.PurgeMode                             mPurgeMode;
   private long                                                            mMaxSize;
   private float                                                           mOverGCFromTotalFactor;
   /**
    * Running total of tracked bytes, set at create from the counter file or rebuild and changed
    * only in onCommitted.
    */
   private AtomicLong                                                      mCurrentBytesUsed;
   private File                                                            mDir;

   public AbsQuota()
   {
      mOverGCFromTotalFactor = 0.3f; // share of the total usage to free in advance when the quota is exceeded
   }

   @Override
   public void finalize() throws Throwable
   {
      destroy();
      super.finalize();
   }

   @Override
   public void create(IKeyspacePool pool, IKeyspaceBackend keyspace, Map<String, String> properties) throws Exception
   {
      final KeyspacePropertiesBuilder props = new KeyspacePropertiesBuilder(properties);
      mDir = props.getQuotaDirectory();

      mKeymanager = new DefaultKeymanager(mDir, DATEntry.ADT_NONE);
      mKeymanager.setCommitMode(props.getCommitMode());

      mMaxSize = props.getQuota();
      mKeyspace = keyspace;

      mPurgeMode = createPurgeMode();

      // The purge mode comes from the subclass; any mode other than LFU, LRU or NONE makes create
      // fail with NotYetImplementedException.
      switch (mPurgeMode)
      {
         case LFU:
            mComp = new Comparator<DATEntry>()
            {
               @Override
               public int compare(DATEntry lhs, DATEntry rhs)
               {
                  // Fewer reads sort first, so the least-read keys are purged first.
                  final long delta = getReadCount(lhs) - getReadCount(rhs);
                  if (delta > 0)
                     return 1;
                  if (delta < 0)
                     return -1;

                  return 0;
               }
            };
            break;
         case LRU:
            mComp = new Comparator<DATEntry>()
            {
               @Override
               public int compare(DATEntry lhs, DATEntry rhs)
               {
                  // An earlier timestamp sorts first, and returning only the sign avoids narrowing
                  // the long difference to int.
                  final long delta = getLastRead(lhs) - getLastRead(rhs);
                  if (delta > 0)
                     return 1;
                  if (delta < 0)
                     return -1;

                  return 0;
               }
            };
            break;
         case NONE:
            break;

         default:
            throw new NotYetImplementedException();
      }

      mCurrentBytesUsed = new AtomicLong();

      // read non-graceful state of current used bytes
      long used = readAndDelete();
      if(used == -1) {
         // rebuild empties the keyspace, so the zero total it returns matches the stored data.
         used = rebuild();
      }

      mCurrentBytesUsed.set(used);

      // Registering last means callbacks arrive only after the total and the comparator are set.
      mKeyspace.registerObserver(this);
   }

   /**
    * If we did not find any meta data at all, it seems we should repair the structure by rebuilding. This means
    * deleting all files from the keyspace. Return 0 as total bytes.
    */
   private long rebuild() throws Exception {

      System.out.println("REBUILDING QUOTA: DELETE ALL FROM KEYSPACE...");

      long total = 0;
      // All keys are removed in one keyspace transaction, so a failure rolls the whole removal
      // back and is rethrown unchecked.
      IKeyspaceTransaction tx = mKeyspace.transactionStart();
      try {
         Iterator<IKey> it = tx.iterator();
         while(it.hasNext()) {
            it.next();
            it.remove();
         }
         tx.commit();
      } catch( Exception e ) {
         tx.rollback();
         throw new RuntimeException(e);
      }

      return total;
   }

   private long readAndDelete() throws IOException
   {
      final File metaFile = new File(mDir, "quotameta.bin");
      if (!metaFile.exists())
         return -1;

      final FileDataInputStream fio = new FileDataInputStream(metaFile);
      try
      {
         return fio.readLong();
      }
      finally
      {
         fio.close();
         // Deleted in finally, so even a file that fails to read is removed, and the next start
         // without a flush rebuilds.
         metaFile.delete();
      }
   }

   private void writeAndCreate(long value) throws IOException
   {
      final File metaFile = new File(mDir, "quotameta.bin");
      // Overwrites any earlier counter file with the current total, a single long that
      // readAndDelete reads back.
      final FileDataOutputStream fio = new FileDataOutputStream(metaFile);
      try
      {
         fio.writeLong(value);
      }
      finally
      {
         fio.close();
      }
   }

   /**
    * Existence checks change neither the byte total nor the read statistics.
    */
   @Override
   public void onTransactionExists(IKeyspaceBackend keyspace, IKeyspaceTransaction tx, IKey key) throws QuotaException
   {
   }

   @Override
   public void onTransactionStarted(IKeyspaceBackend keyspace, IKeyspaceTransaction tx)
   {
      TransactionTracker transactionTracker = new TransactionTracker();
      // Every later callback for tx looks up this tracker, so the quota must be registered before
      // tx starts, or those lookups return null and the callbacks throw NullPointerException.
      mRunningTransactions.put(tx, transactionTracker);

   }

   @Override
   public void onTransactionWritten(IKeyspaceBackend keyspace, IKeyspaceTransaction tx, IKey key, long old, long size)
         throws QuotaException
   {
      // Only the size change is tracked: rewriting a 100-byte value as 250 bytes records +150.
      int delta = (int) (size - old);
      mRunningTransactions.get(tx).write(key, delta);
   }

   @Override
   public void onTransactionRead(IKeyspaceBackend keyspace, IKeyspaceTransaction tx, IKey key, long size)
         throws QuotaException
   {
      mRunningTransactions.get(tx).read(key, (int) size);

   }

   @Override
   public void onTransactionDeleted(IKeyspaceBackend keyspace, IKeyspaceTransaction tx, IKey key, long oldSize)
         throws QuotaException
   {
      // oldSize is the size of the removed value; it is recorded positive and subtracted from the
      // total at commit.
      mRunningTransactions.get(tx).delete(key, (int) oldSize);
   }

   @Override
   public void onCommitted(IKeyspaceBackend keyspace, IKeyspaceTransaction tx) throws Exception
   {
      // remove transaction, as we are done
      TransactionTracker transactionTracker = mRunningTransactions.remove(tx);
      // A transaction with no tracked operations skips the key manager and the purge.
      if (transactionTracker.mOps.size() == 0)
         return;

      // synchronize to ensure keymanager thread safeness
      synchronized (this)
      {

         final TransactionableMap<IKey, DATEntry> t = mKeymanager.transactionStart();
         // One timestamp is stamped on every entry this commit touches.
         long timestamp = System.currentTimeMillis();
         int readCount;
         Entry entry;

         try
         {
            while (transactionTracker.mOps.size() > 0)
            {
               entry = transactionTracker.mOps.remove();

               switch (entry.op)
               {
                  case Entry.READ:
                     // ok, the file was read, so update the read count and timestamp
                     DATEntry metaEntry = t.get(entry.key);
                     if (metaEntry == null)
                     {
                        // A first read of an untracked key starts its count at 1 and takes the
                        // read size as its stored size.
                        metaEntry = create(entry.key, timestamp, 1, entry.size);
                     }
                     else
                     {
                        readCount = getReadCount(metaEntry);
                        metaEntry = create(entry.key, timestamp, readCount + 1, entry.size);
                     }
                     t.put(entry.key, metaEntry);
                     break;
                  case Entry.WRITE:
                     // ok a file was written and is tracked, report this entry
                     mCurrentBytesUsed.getAndAdd(entry.size);
                     metaEntry = t.get(entry.key);
                     if (metaEntry == null)
                     {
                        // Without meta data the key is taken as new, so the change is its size.
                        metaEntry = create(entry.key, timestamp, 1, entry.size);
                     }
                     else
                     {
                        readCount = getReadCount(metaEntry);
                        // The size change adds to the stored size, so stored 100 with delta +150
                        // gives 250; writes also raise the read count, so LFU counts them as use.
                        metaEntry = create(entry.key, timestamp, readCount + 1, getSize(metaEntry) + entry.size);
                     }
                     t.put(entry.key, metaEntry);
                     break;
                  case Entry.DELETE:
                     // ok, the file was deleted. Delete the entry from meta data
                     mCurrentBytesUsed.getAndAdd(-entry.size);
                     t.remove(entry.key);
                     break;
                  default:
                     throw new InternalError();

               }
            }
         }
         finally
         {
            // Committed in finally, so changes replayed before an exception are kept.
            t.commitTransaction();
         }

         // well now sweep if possible
         enforceQuota();
      }
   }

   private IKey provideKey(IKey key)
   {
      // Wraps the key's data in a Key so every tracked entry holds the same key class for the
      // equality checks.
      return new Key(key.getData());
   }

   public DATEntry create(IKey key, long lastModified, int nRead, int possibleOldSize)
   {

      // Read count and size share one long through Lang.asLong, and getReadCount and getSize split
      // it again, so both stay in int range.
      return mKeymanager.createEntry(key, false, lastModified, Lang.asLong(nRead, possibleOldSize));
   }

   /**
    * Helper for the underlying optimized DATEntry implementation.
    */
   public long getLastRead(DATEntry entry)
   {
      return entry.getPayload0();
   }

   /**
    * Helper for the underlying optimized DATEntry implementation.
    */
   public int getReadCount(DATEntry entry)
   {
      return Lang.asFirstInt(entry.getPayload1());
   }

   /**
    * Helper for the underlying optimized DATEntry implementation.
    */
   public int getSize(DATEntry entry)
   {
      return Lang.asSecondInt(entry.getPayload1());
   }

   /**
    * Deletes entries in purge order from the keyspace and the meta data until the usage is below the quota,
    * plus an extra share of the total usage.
    */
    private void enforceQuota() throws Exception {
        // With NONE the total is still counted, but nothing is ever deleted.
        if (mPurgeMode == KeyspacePropertiesBuilder.PurgeMode.NONE)
            return;

        final long currentSize = mCurrentBytesUsed.longValue();

        long needMoreSpace = currentSize - mMaxSize;

        if (needMoreSpace <= 0)
            return;

        // if we need to run, free an additional share of the total usage in advance
        long additional = (long) (currentSize * mOverGCFromTotalFactor);

        // so we really need to clean current - max space available bytes
        needMoreSpace += additional;

        long freedSpace = 0;

        IKeyspaceTransaction tx = mKeyspace.transactionStart();
        try {
            TransactionableMap<IKey, DATEntry> t = mKeymanager.transactionStart();
            try {
                List<DATEntry> list;
                switch (mPurgeMode) {
                    case LFU:
                    case LRU:
                        // Every metadata entry is sorted on each run, and entries are taken from
                        // the front until enough stored size is freed or the list ends.
                        list = mKeymanager.getAllValues();
                        Collections.sort(list, mComp);
                        DATEntry entry;
                        IKey someKey;

                        for (int i = 0; freedSpace < needMoreSpace; i++) {
                            if (i >= list.size()) {
                                System.out.println("Internal problem: need more space, however no meta-entries any more. Had " + list.size());
                                break;
                            }
                            entry = list.get(i);
                            someKey = mKeymanager.createKey(entry);

                            // Each chosen key is removed from both the metadata and the keyspace
                            // in the two open transactions; freedSpace sums the sizes held in
                            // metadata, and mCurrentBytesUsed is not changed here.
                            t.remove(someKey);
                            tx.delete(someKey);
                            freedSpace += getSize(entry);
                        }
                        // Metadata commits before the keyspace, so a later failure of the keyspace
                        // commit rolls back only the keyspace transaction.
                        t.commitTransaction();
                        break;


                    default:
                        throw new NotYetImplementedException("unkown purge mode: " + mPurgeMode);

                }
            } catch (Exception e) {
                // The metadata changes are discarded, and the outer catch then rolls back the
                // keyspace deletions too.
                t.rollbackTransaction();
                throw e;
            }

            tx.commit();
        } catch (Exception e) {
            tx.rollback();
            throw e;
        }

    }

   /**
    * Counts metadata entries, those missing from the keyspace and all keyspace keys, prints the
    * counts, and rolls back because nothing was changed.
    */
   private void checkConsistency() throws Exception
   {
      IKeyspaceTransaction tx = mKeyspace.transactionStart();
      try
      {
         int c1 = 0;
         int c2 = 0;
         int c3 = 0;

         for (DATEntry e : mKeymanager.getAllValues())
         {
            Key key = new Key(e.getKey());
            c1++;
            if (!tx.exists(key))
            {
               c2++;
               System.out.println("keyspace has not the key I have: " + key);
            }

         }

         for (IKey k : tx)
         {
            c3++;
         }

         System.out.println("keymanager: " + c1 + " keyspace: " + c3 + " mismatching: " + c2);

      }
      finally
      {
         tx.rollback();
      }
   }

    @Override
    public void onRolledback(IKeyspaceBackend keyspace, IKeyspaceTransaction tx) throws Exception {
      // Dropping the tracker means none of its operations reach the metadata or the byte total.
      mRunningTransactions.remove(tx);

   }

   @Override
   public void onFatalCorruption(IKeyspaceBackend keyspace, Throwable cause)
   {
   }


   /**
    * One pending operation on a key; equality and hash use only the key, so indexOf and remove
    * find a key's entry whatever its op or size, and a tracker holds at most one entry per key.
    */
   private static class Entry
   {
      final static byte WRITE = 0;
      final static byte READ = 1;
      final static byte DELETE = 2;

      IKey key;
      /**
       * For WRITE the size change, for READ the read size, for DELETE the net bytes removed.
       */
      int size;
      byte op;

      public Entry(IKey key, byte op, int size)
      {
         this.key = key;
         this.size = size;
         this.op = op;
      }

      @Override
      public int hashCode()
      {
         return key.hashCode();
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
         Entry other = (Entry) obj;
         if (key == null)
         {
            if (other.key != null)
               return false;
         }
         else if (!key.equals(other.key))
            return false;
         return true;
      }
   }

   /**
    * Collects the operations of a running transaction. A later operation on a key replaces the earlier one and
    * carries over its size change; a read does not replace a write.
    */
   private class TransactionTracker
   {
      private LinkedList<Entry> mOps = new LinkedList<Entry>();

      public void read(IKey key, int size)
      {
         final Entry check = new Entry(provideKey(key), Entry.READ, size);
         final int i = mOps.indexOf(check);
         // A pending write outranks a read, so the write's size change is not lost.
         if (i >= 0 && mOps.get(i).op == Entry.WRITE)
            return;
         // Removing and then adding moves the key's entry to the end, which is the order commit
         // replays it in.
         mOps.remove(check);
         mOps.add(check);
      }

      public void write(IKey key, int size)
      {
         final Entry check = new Entry(provideKey(key), Entry.WRITE, size);
         // Example: deleting an 80-byte value, then writing 30 bytes, gives 30 + (-80) = -50, the
         // key's net change.
         check.size += pending(check);
         mOps.remove(check);
         mOps.add(check);
      }

      public void delete(IKey key, int size)
      {
         final Entry check = new Entry(provideKey(key), Entry.DELETE, size);
         // Example: a write of +100 followed by deleting those 100 bytes gives 100 - 100 = 0.
         check.size -= pending(check);
         mOps.remove(check);
         mOps.add(check);
      }

      /**
       * Returns the net size change already pending for the key: a write's delta, minus a delete's
       * size, and 0 for a read or for no entry.
       */
      private int pending(Entry check)
      {
         final int i = mOps.indexOf(check);
         if (i < 0)
            return 0;
         final Entry prev = mOps.get(i);
         if (prev.op == Entry.WRITE)
            return prev.size;
         if (prev.op == Entry.DELETE)
            return -prev.size;
         return 0;
      }

   }

    public KeyspacePropertiesBuilder.PurgeMode getPurgeMode() {
        return mPurgeMode;
    }

   @Override
   public synchronized void destroy() throws Exception
   {
      // Repeat calls do nothing, which lets finalize call destroy after an explicit destroy.
      if (mDestroyed)
         return;
      // flush needs the key manager, so it must run before the key manager is destroyed.
      flush();
      mKeyspace.unregisterObserver(this);
      mDestroyed = true;
      mKeymanager.destroy();
   }

   /**
    * Called once by create; the returned mode decides whether keys are purged and in which order.
    */
   protected abstract KeyspacePropertiesBuilder.PurgeMode createPurgeMode();

   @Override
   public void flush() throws Exception
   {
      mKeymanager.persistenceFlush();
      // The counter file written here is what the next create reads to skip a rebuild.
      writeAndCreate(mCurrentBytesUsed.longValue());
   }

   @Override
   public boolean isDestroyed()
   {
      return mDestroyed;
   }

}
