package de.brilaro.keyvalue.internal;

import de.brilaro.core.codec.binary.Base32;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.io.files.Filesystem;
import std.Lang;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.file.IFileTransaction;
import de.brilaro.core.transaction.file.TransactionableFileManager;
import de.brilaro.keyvalue.IPersistence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Filebased blob storage with simple fast handle creation and transactional access.
 * <p/>
 * A read lock is held on the folder structure and will remain until the user calls destroy (meaning you *need* to
 * call this on application shutdown).
 * <p/>
 * Usage scenario:<br/>
 * -create an instance<br/>
 * -use the underlying mechanics concurrently and safely<br/>
 * -use destroy to leave a consistent state<br/>
 * -use crashdown for tests
 * <p/>
 * If a commit gets interrupted, the commit.flag remains and the store is reported as permanently broken; only a full
 * restore and the removal of the commit.flag will make the store reusable again.
 */
public class DefaultFileStore implements IPersistence
{
    private File mBase;
    private File mData;
    private File mTx;

    private File mCommitFlagFile;
    private File mIdFile;
    /**
     * True means the persisted last id is invalid and has to be written again
     */
    private boolean mDirty;
    private boolean mIrrecoverableBroken;
    private AtomicLong mLastId;
    /**
     * Read-Lock: held by every running transaction until it commits or rolls back.
     * <p/>
     * Write-Lock: acquired on destroy and crashDown, so these wait for all running transactions to end.
     */
    private ReentrantReadWriteLock mRunningTxSync = new ReentrantReadWriteLock();
    private MyTransactionableFileManager mFileManager;
    private FileStoreConfiguration mConfig;
    private volatile boolean mDestroyed;

    public DefaultFileStore(FileStoreConfiguration config) throws IOException
    {
        mConfig = config;
        mBase = new File(config.dataFolder);
        if (!Filesystem.getInstance().mkDirs(mBase))
        {
            throw new IllegalArgumentException("the folder is not available and cannot be created " + mBase);
        }
        // This read lock is released only by destroy or crashDown, so every instance must end with
        // one of them.
        Filesystem.getInstance().lockRead(mBase);
        mData = new File(mBase, "d");
        mTx = new File(mBase, "tx");
        if (!Filesystem.getInstance().mkDirs(mData))
        {
            throw new IllegalArgumentException("the data folder cannot be created " + mData);
        }
        // The transaction folder only holds in-flight work, so anything left from an earlier run
        // is discarded before the manager starts on it.
        Filesystem.getInstance().deleteRecursive(mTx);
        if (!Filesystem.getInstance().mkDirs(mTx))
        {
            throw new IllegalArgumentException("the transaction folder cannot be created " + mTx);
        }
        mCommitFlagFile = new File(mBase, "commit.flag");
        mIdFile = new File(mBase, "id.bin");
        // A leftover commit flag means a previous commit never reached its delete; the store stays
        // marked broken for the whole lifetime of this instance.
        mIrrecoverableBroken = mCommitFlagFile.exists();
        if (mIrrecoverableBroken)
        {
            System.out.println("commit flag exists, store is broken because it has been interrupted while committing: "
                    + mCommitFlagFile);
        }

        mFileManager = new MyTransactionableFileManager(mTx);
        mLastId = new AtomicLong();
        // Falls back to scanning the data tree when the id file is missing, which is the normal
        // case after any commit that was not followed by a flush.
        mLastId.set(readLastId());
    }

    /**
     * Starts a new transaction. All changes made through it become visible together when it is committed.
     */
    public BlobStoreTransaction transactionStart() throws IOException
    {
        return new BlobStoreTransaction(mFileManager.transactionStart());
    }

    public void transactionRollback(BlobStoreTransaction tx) throws IOException
    {
        tx.rollback();

    }

    public void transactionCommit(BlobStoreTransaction tx) throws IOException
    {
        tx.commit();
    }

    /**
     * See {@link IPersistence#persistenceComplete()}
     * A complete persistence means that the last id is correctly written and that no commit has been interrupted.
     */
    @Override
    public boolean persistenceComplete()
    {
        return !mIrrecoverableBroken && !mDirty;
    }

    /**
     * See {@link de.brilaro.keyvalue.IPersistence#persistenceFlush()}
     */
    @Override
    public void persistenceFlush() throws Exception
    {
        writeLastId();
    }

    private long readLastId() throws IOException
    {
        try
        {
            FileDataInputStream fin = new FileDataInputStream(mIdFile);
            try
            {

                return fin.readLong();
            } finally
            {
                fin.close();
            }
        } catch (Exception e)
        {
            // Any failure, including a missing file, takes the scan path; a store with no blobs
            // resolves to 0, so the first created handle is 1.
            e.printStackTrace();
            // id file missing or unreadable, scan the data folder instead
            return resolveLargestId(mData, mConfig.treeDepth, mConfig.branchingFactor);
        }
    }

    private synchronized void writeLastId() throws IOException
    {
        FileDataOutputStream fout = new FileDataOutputStream(mIdFile);

        try
        {
            fout.writeLong(mLastId.longValue());
        } finally
        {
            fout.sync();
            fout.close();
        }
        mDirty = false;
    }

    /**
     * Deleting the id file before the commit makes a crash after it fall back to the folder scan
     * instead of trusting a stale id that could reissue handles.
     */
    private synchronized void markLastIdInvalid()
    {
        if (mDirty)
        {
            // already marked
            return;
        }
        mDirty = true;
        Filesystem.getInstance().delete(mIdFile);

    }

    /**
     * See {@link IPersistence#persistenceScan(boolean)}
     */
    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean forceAllScan)
    {
        return GCD.submit("DefaultFileStore", new ProgressCallable<FutureProgress, Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return !mIrrecoverableBroken;
            }
        });
    }

    @Override
    public void destroy() throws Exception
    {
        if (isDestroyed())
        {
            // already destroyed
            return;
        }
        // Flushing happens before the write lock, so ids handed out by transactions still running
        // may not be in the written file.
        persistenceFlush();
        // acquire write lock, potentially block wait for running transactions to end
        mRunningTxSync.writeLock().lock();
        try
        {
            if (!mDestroyed)
            {
                Filesystem.getInstance().unlockRead(mBase);
                mDestroyed = true;
            }
        } finally
        {
            mRunningTxSync.writeLock().unlock();
        }
    }

    /**
     * Destroys the current instance in the case of a critical error, without flushing the last id.
     */
    public void crashDown() throws Exception
    {
        // acquire write lock, potentially block wait end of transaction
        mRunningTxSync.writeLock().lock();
        try
        {
            Filesystem.getInstance().unlockRead(mBase);
            mDestroyed = true;
        } finally
        {
            mRunningTxSync.writeLock().unlock();
        }
    }

    @Override
    public synchronized boolean isDestroyed()
    {
        return mDestroyed;
    }

    @Override
    public void finalize() throws Throwable
    {
        destroy();
        super.finalize();
    }


    /**
     * Takes a handle and distributes it into a folder tree, so that no single folder has to hold all files.
     */
    public static File distributeHandleToDirectory(File folder, long handle, int treeDepth, int branchingFactor)
    {
        int[] folders = new int[treeDepth];
        for (int i = 0; i < folders.length; i++)
        {
            // Each level takes the next byte of the handle modulo the branching factor; with depth
            // 2 and factor 5, handle 300 gives 300%5=0 and (300>>>8)=1, so folder "0/1".
            folders[i] = (int) (handle >>> (8 * i)) % branchingFactor;
        }
        byte[] bytes;
        // The filename uses the shortest of 1, 2, 4 or 8 bytes, so reading it back needs a
        // variable-length decode as in Lang.getLongVar.
        if (handle < Byte.MAX_VALUE)
        {
            bytes = new byte[]{(byte) handle};
        } else if (handle < Short.MAX_VALUE)
        {
            bytes = Lang.getBytes((short) handle);
        } else if (handle < Integer.MAX_VALUE)
        {
            bytes = Lang.getBytes((int) handle);
        } else
        {
            bytes = Lang.getBytes(handle);
        }
        String filename = Base32.encode(bytes);
        File destDir = new File(folder, Arrays.implode(folders, "/"));
        if (!destDir.exists())
        {
            destDir.mkdirs();
        }
        // refer to the destination file
        return new File(destDir, filename);
    }

    /**
     * Worst case operation to resolve all folders into list of absolute ids
     */
    public static void reverseHandleResolution(File f, List<Long> acc, int treeDepth, int branchingFactor)
    {
        // A null listing, for an unreadable or missing folder, adds nothing rather than failing.
        File[] fl = f.listFiles();
        if (fl == null)
        {
            return;
        }

        for (File file : fl)
        {
            if (file.isDirectory())
            {
                reverseHandleResolution(file, acc, treeDepth, branchingFactor);
            } else
            {
                try
                {
                    // Files whose names do not decode are reported and skipped, so the result may
                    // omit them.
                    acc.add(Lang.getLongVar(Base32.decode(file.getName())));
                } catch (Exception e)
                {
                    System.out.println("was not able to decode handle " + file);
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Scans all files and returns the largest id found, used when the persisted id is invalid.
     */
    public static long resolveLargestId(File f, int treeDepth, int branchingFactor)
    {
        File[] fl = f.listFiles();
        // Starts at 0, so an empty tree or only undecodable names yield 0.
        long acc = 0;
        if (fl == null)
        {
            return acc;
        }

        for (File file : fl)
        {
            if (file.isDirectory())
            {
                long count = resolveLargestId(file, treeDepth, branchingFactor);
                if (count > acc)
                {
                    acc = count;
                }
            } else
            {
                try
                {
                    long v = Lang.getLongVar(Base32.decode(file.getName()));
                    if (v > acc)
                    {
                        acc = v;
                    }
                } catch (Exception e)
                {
                    System.out.println("was not able to decode handle " + file);
                    e.printStackTrace();
                }
            }

        }
        return acc;
    }


    private class MyTransactionableFileManager extends TransactionableFileManager
    {

        public MyTransactionableFileManager(File tmpFolder)
        {
            super(tmpFolder);
        }

        @Override
        protected IFileTransaction createTransaction(File flagFile)
        {
            return new MyTxImpl(flagFile);
        }

        protected class MyTxImpl extends ImplTransaction
        {

            public MyTxImpl(File commitFlag)
            {
                super(commitFlag);
                // Held until commit or rollback; a transaction that is never ended keeps destroy
                // and crashDown waiting forever.
                mRunningTxSync.readLock().lock(); // hold up destroy
            }

            @Override
            public void commit() throws IOException
            {
                if (mDestroyed)
                {
                    throw new TransactionFailedException("cannot commit transaction, already closed");
                }
                if (hasOnlyRead())
                {
                    // read only, no need for synchronizing access
                    super.commit();
                } else
                {
                    // Writing commits one at a time under the store monitor; the flag exists only
                    // while super.commit runs, so its presence at start-up marks an interrupted
                    // commit.
                    synchronized (DefaultFileStore.this)
                    {
                        Filesystem.getInstance().createNewFile(mCommitFlagFile);
                        super.commit();
                        Filesystem.getInstance().delete(mCommitFlagFile);
                    }
                }
                // Reached only when the commit did not throw, so a failed commit leaves the read
                // lock held.
                mRunningTxSync.readLock().unlock();

            }

            @Override
            public void rollback() throws IOException
            {
                super.rollback();
                mRunningTxSync.readLock().unlock();
            }
        }

    }

    /**
     * Blob based transaction which supports storage and retrieval of blobs with static ids.
     */
    public class BlobStoreTransaction
    {
        IFileTransaction tx;

        public BlobStoreTransaction(IFileTransaction ftx)
        {
            tx = ftx;
        }

        /**
         * Deletes the blob of the given handle.
         */
        public void delete(long handle) throws IOException
        {
            File f = distributeHandleToDirectory(mData, handle, mConfig.treeDepth,
                    mConfig.branchingFactor);
            tx.delete(f);
        }

        public long create() throws IOException
        {
            // Ids are taken from the shared counter without touching the transaction, so a
            // rollback still consumes the id.
            return mLastId.incrementAndGet();
        }

        public File open(long handle, int howToOpen) throws IOException
        {
            File f = distributeHandleToDirectory(mData, handle, mConfig.treeDepth,
                    mConfig.branchingFactor);
            return tx.open(f, howToOpen);
        }

        public void close(long handle) throws IOException
        {
            File f = distributeHandleToDirectory(mData, handle, mConfig.treeDepth,
                    mConfig.branchingFactor);
            tx.close(f);
        }

        public void commit() throws IOException
        {
            // Must come before the commit so the persisted id is never newer-looking than the data
            // on disk.
            markLastIdInvalid();
            tx.commit();
        }

        public void rollback() throws IOException
        {
            tx.rollback();
        }

        /**
         * Removes all data inside this blob store by iterating over all keys
         */
        public void clear() throws IOException
        {
            // Collects handles first and deletes afterwards so the tree is not changed while it is
            // being walked.
            ArrayList<Long> ids = new ArrayList<>();
            reverseHandleResolution(mData, ids, mConfig.treeDepth,
                    mConfig.branchingFactor);
            for (Long fileId : ids)
            {
                delete(fileId.longValue());
            }
        }
    }

    public static class FileStoreConfiguration
    {
        /**
         * Defaults apply only through the single-argument constructor; the same values must be
         * used on every open, or handles map to other folders.
         */
        private int treeDepth = 2;
        private int branchingFactor = 5;
        private String dataFolder;

        public FileStoreConfiguration(int treeDepth, int branchingFactor, String dataFolder)
        {
            this.treeDepth = treeDepth;
            this.branchingFactor = branchingFactor;
            this.dataFolder = dataFolder;
        }

        public FileStoreConfiguration(String dataFolder)
        {
            this.dataFolder = dataFolder;
        }

        public int getTreeDepth()
        {
            return treeDepth;
        }

        public void setTreeDepth(int treeDepth)
        {
            this.treeDepth = treeDepth;
        }

        public int getBranchingFactor()
        {
            return branchingFactor;
        }

        public void setBranchingFactor(int branchingFactor)
        {
            this.branchingFactor = branchingFactor;
        }

        public String getDataFolder()
        {
            return dataFolder;
        }

        public void setDataFolder(String dataFolder)
        {
            this.dataFolder = dataFolder;
        }
    }
}
