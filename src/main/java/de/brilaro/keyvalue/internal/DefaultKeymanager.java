/*
 * Keeps a key table of DATEntry records in memory and persists it as one file, fat.bin, in the
 * store folder. The constructor loads that file through readAll, and transactionStart hands out a
 * TransactionalMapWrapper over the live map. That wrapper's commit marks the manager dirty,
 * creates dirty.flag, applies the changes and then notifies the FlushHelper. Depending on the
 * flush mode, the helper calls persistenceFlush, which runs writeAll to write the whole table to a
 * timestamped file, rename it onto fat.bin and delete the flag. A flag still present at startup
 * leaves the manager dirty, so persistenceComplete reports false until the next successful write.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.core.transaction.memory.TransactionalMapWrapper;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeymanager;
import de.brilaro.keyvalue.InconsistenceException;
import de.brilaro.keyvalue.Key;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultKeymanager implements IKeymanager, Destroyable
{

    private static final int BUFFERSIZE_BYTES = 4 * 8 * 1024;
    private static final boolean DEBUG = true;
    private boolean mDestroyed;
    private byte mAdtType;
    private File mStore;
    /**
     * Exists on disk from the first commit after a clean state until writeAll has replaced
     * fat.bin, so a leftover flag at startup marks an interrupted write.
     */
    private File mDirtyFlagFile;
    /**
     * True while the map holds committed changes that are not yet in fat.bin; persistenceFlush
     * writes only when it is set.
     */
    private boolean mDirty;
    /**
     * readAll replaces this field with a newly built map, so a reference taken earlier through
     * getBackedMap still points at the previous map.
     */
    private ConcurrentHashMap<IKey, DATEntry> mEntries;
    private FlushHelper mFlushHelper;
    private ThreadLocal<Key> mKeyWrapper = new ThreadLocal<Key>();

    public DefaultKeymanager(File store, byte adtType) throws IOException
    {
        if (store == null)
        {
            throw new IllegalArgumentException("null not allowed as store");
        }
        if (!Filesystem.getInstance().mkDirs(store))
        {
            throw new IOException("the directory is not available " + store);
        }
        mEntries = new ConcurrentHashMap<IKey, DATEntry>();
        mAdtType = adtType;

        mStore = store;
        mDirtyFlagFile = new File(store, "dirty.flag");
        // invalidate all if the flag already has been set (means it not has been cleared, which is
        // supposed to be an error while writing)
        mDirty = mDirtyFlagFile.exists();

        // Loads fat.bin without touching the dirty state taken from the flag, so a table left by
        // an interrupted write is still loaded but reported incomplete until it is rewritten.
        readAll();

        // The helper's flush job is this manager's persistenceFlush, so the mode set through
        // setCommitMode decides when writeAll runs.
        mFlushHelper = new FlushHelper(store.getName(), new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                persistenceFlush();
                return null;
            }
        });


    }

    private void log(String s)
    {
        if (DEBUG)
        {
            System.out.println(getClass().getName() + ": " + s);
        }
    }

    /**
     * internal method
     */
    public ConcurrentHashMap<IKey, DATEntry> getBackedMap()
    {
        return mEntries;
    }

    /**
     * internal method
     */
    public void invalidate()
    {
        mDirty = true;
    }

    public ArrayList<DATEntry> getAllValues()
    {
        ArrayList<DATEntry> l = new ArrayList<DATEntry>();
        // Commits hold the same lock while applying their changes, so the copy is not taken in the
        // middle of a commit.
        synchronized (this)
        {
            l.addAll(mEntries.values());
        }
        return l;
    }

    @Override
    public TransactionableMap<IKey, DATEntry> transactionStart()
    {
        checkThrowState();
        TransactionableMap<IKey, DATEntry> map = new TransactionalMapWrapper<IKey, DATEntry>(mEntries)
        {
            @Override
            public void commitTransaction()
            {
                if (mDestroyed)
                    throw new TransactionFailedException("cannot commit transaction, already closed");
                synchronized (DefaultKeymanager.this)
                {
                    // Only the first commit after a clean write creates the flag; later commits
                    // find mDirty already set and skip the file system call.
                    if (!mDirty)
                    {
                        mDirty = true;


                        try
                        {
                            // The flag is on disk before any change is applied, so a crash between
                            // here and the end of writeAll leaves it behind for the next start.
                            mDirtyFlagFile.createNewFile();
                        } catch (Exception e)
                        {
                            throw new TransactionFailedException("failed to write dirty flag into filesystem: " + mDirtyFlagFile,
                                    e);
                        }

                    }
                    super.commitTransaction();
                }
                try
                {
                    // Runs outside the lock; in FLUSH_IMMEDIATE mode this calls persistenceFlush
                    // directly, and any write failure lands in the catch below.
                    mFlushHelper.dataChanged();
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    // ok, we try to recover in memory data
                    try
                    {
                        // Reloading fat.bin drops every change committed since the last successful
                        // write, not only this transaction's, and brings the map back to the table
                        // on disk.
                        readAll();
                    } catch (Exception e1)
                    {
                        throw new InconsistenceException("failed to write committed transaction AND failed to read back the original stuff.", e1);
                    }
                    throw new TransactionFailedException("failed to write the transaction however was able to read back the original data. I'm still consistent :-) ");


                }


            }
        };
        map.startTransaction();
        return map;
    }

    /**
     * Crashes the current instance, all flushable data will be thrown away.
     */
    public synchronized void crashDown() throws Exception
    {
        mDestroyed = true;
        // Clearing mDirty turns any later persistenceFlush, including one from a still scheduled
        // flush timer, into a no-op.
        mDirty = false;
        mStore = null;
    }

    public synchronized void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode)
    {
        checkThrowState();
        mFlushHelper.setFlushMode(mode);
    }


    @Override
    public <K, V> void transactionRollback(TransactionableMap<K, V> map)
    {
        map.rollbackTransaction();
    }

    @Override
    public <K, V> void transactionCommit(TransactionableMap<K, V> map) throws IOException
    {
        map.commitTransaction();
    }

    private void writeAll() throws IOException
    {
        synchronized (this)
        {
            // Throws IllegalStateException once destroyed, which is why destroy flushes before it
            // sets mDestroyed.
            checkThrowState();

            // to ensure data consistence first write down to a special location
            File f = new File(mStore, System.currentTimeMillis() + ".bin");
            try
            {
                // Writing to a separate timestamped file keeps the existing fat.bin untouched
                // during the write; on IOException the partial file is deleted below.
                FileDataOutputStream fout = new FileDataOutputStream(f);
                try
                {
                    synchronized (this)
                    {
                        Set<Map.Entry<IKey, DATEntry>> elements = mEntries.entrySet();
                        // The layout is an int count followed by that many DATEntry records, which
                        // is the order readAll reads back.
                        fout.writeInt(elements.size());
                        for (Map.Entry<IKey, DATEntry> entry : elements)
                        {
                            entry.getValue().write(fout);
                        }
                    }
                    fout.sync();
                } finally
                {

                    fout.close();
                }
                File dest = new File(mStore, "fat.bin");
                // The new table replaces the old one by rename; the old table is only deleted when
                // the platform cannot rename over an existing file.
                if (!f.renameTo(dest) && !(dest.delete() && f.renameTo(dest)))
                {
                    throw new IOException("failed to replace table " + dest);
                }
                // Dirty is cleared only after the new table is synced and in place.
                mDirty = false;
                mDirtyFlagFile.delete();
            } catch (IOException e)
            {
                f.delete();
                throw e;
            }
        }
    }

    private String dumpShortInfo()
    {
        return "entries: " + mEntries.size();
    }

    private synchronized void readAll() throws IOException
    {
        File fat = new File(mStore, "fat.bin");
        if (!fat.exists())
        {
            mEntries.clear();
            return;
        }
        FileDataInputStream fin = new FileDataInputStream(fat);

        try
        {
            int size = fin.readInt();
            // A negative count is treated like a truncated file and handled by the EOFException
            // branch below.
            if (size < 0)
            {
                throw new EOFException("BUUUUG: " + size);
            }
            // Sized so that size entries fit under the default 0.75 load factor without rehashing;
            // for example, 300 entries give a capacity of 400.
            ConcurrentHashMap<IKey, DATEntry> temp = new ConcurrentHashMap<IKey, DATEntry>((int) Math.ceil((size / 0.75)));
            for (int i = 0; i < size; i++)
            {
                DATEntry entry = new DATEntry(fin);
                temp.put(new Key(entry.getKey()), entry);
            }
            mEntries = temp;
        } catch (EOFException e)
        {
            // A truncated or corrupt table is deleted and the map emptied, so the manager starts
            // with no keys instead of failing the load.
            e.printStackTrace();
            fat.delete();
            mEntries.clear();
            return;
        } finally
        {
            fin.close();
        }
        if (DEBUG)
        {
            log("load: " + dumpShortInfo());
        }
    }

    public byte getADType()
    {
        return mAdtType;
    }

    @Override
    public void destroy() throws Exception
    {
        synchronized (this)
        {
            if (mDestroyed)
            {
                // already
                return;
            }
            // Flushes while still undestroyed, because writeAll refuses to run once mDestroyed is
            // set.
            persistenceFlush();
            mDestroyed = true;
        }
        // Runs outside the lock; if the helper still records a change it calls persistenceFlush,
        // which writes only when mDirty is set.
        mFlushHelper.destroy();

    }

    @Override
    public boolean isDestroyed()
    {
        return mDestroyed;
    }

    @Override
    public void finalize() throws Throwable
    {
        destroy();
        super.finalize();
    }


    @Override
    public DATEntry createEntry(IKey key, boolean isFinal, long first, long last)
    {
        // Builds the entry with this manager's address type and converts the key bytes with
        // DATEntry.convertAddress.
        return new DATEntry(isFinal, getADType(), first, last, DATEntry.convertAddress(key.getData(),
                getADType()), false);
    }

    @Override
    public IKey createKey(DATEntry entry)
    {
        return new Key(entry.getKey());
    }

    @Override
    public IKey createKey(IKey key, boolean reuse)
    {
        // Returns a new Key built from the key bytes converted to this manager's address type.
        return new Key(DATEntry.convertAddress(key.getData(), getADType()));
    }

    @Override
    public boolean persistenceComplete()
    {
        // False after a leftover dirty.flag at startup or after any commit that writeAll has not
        // yet written.
        return !mDirty;
    }

    @Override
    public void persistenceFlush() throws Exception
    {
        if (DEBUG)
        {
            log("save " + mDirty + " " + dumpShortInfo());
        }
        if (mDirty)
        {
            writeAll();
        }
    }

    private void checkThrowState()
    {
        if (mDestroyed)
        {
            throw new IllegalStateException("keymanager is already destroyed");
        }
    }

    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean doForceAllScan)
    {
        // Completes with true without inspecting the table.
        return GCD.submit(toString(), new ProgressCallable<FutureProgress, Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return true;
            }
        });
    }

}
