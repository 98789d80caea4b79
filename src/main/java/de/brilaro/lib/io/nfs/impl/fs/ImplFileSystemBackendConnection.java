/*
 * Opens a folder-backed store that is split into named partitions. Each partition is a subfolder
 * served by its own storage engine, and each partition's options are kept as serialized entries in
 * a dedicated meta partition. The constructor checks a version file and may wipe the folder. It
 * then claims the folder in a process-wide set and starts the meta partition first. Next it reads
 * every other subfolder's options through the serializable view, and only after that does it start
 * their engines. Data calls check that the connection is open and the partition is registered,
 * then pass through the partition map to the matching engine. Observers are notified on the main
 * thread.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.lib.collections.EachClosure;
import de.brilaro.lib.collections.WeakLinkedList;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.Partition;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceConnectionObserver;
import de.brilaro.lib.io.nfs.Quota;
import de.brilaro.lib.io.nfs.SynchronousPersistenceView;
import de.brilaro.lib.io.nfs.impl.SyncSerializableView;
import de.brilaro.lib.utils.FileUtils;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.Native;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A file system based persistence connection organized in partitions.
 * <p/>
 * - directly initializes the storage engines, no lazy instantiation
 */
public class ImplFileSystemBackendConnection implements PersistenceConnection {
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    private static final int VERSION_4 = 4;
    /**
     * Format number stored in version.bin. The constructor treats any other stored value,
     * including -1 for a missing file, as incompatible, but only acts on that when
     * initializeStructure is set.
     */
    private static final int VERSION_CURRENT = VERSION_4;

    /**
     * Subfolder that holds every partition's serialized PartitionOptions under keys from
     * createPartConfigHC. loadPartitions skips it when scanning because setupMetaPartition has
     * already registered it.
     */
    private static final String META_PART = "db_meta";

    /**
     * Per-partition state held in mPartitionConfigurations. storageEngine stays null until
     * initStorageEngine succeeds, which is why releaseAfterFailedOpen checks it for null.
     */
    private static class PartitionConfiguration {
        /**
         * PartitionOptions of the partition
         */
        public PartitionOptions options;
        /**
         * the concrete storage engine which implements persistence
         */
        public BackendStorageEngine storageEngine;
        /**
         * name of the partition
         */
        public String partitionName;
        /**
         * the partition folder
         */
        public File root;

        /**
         * Set by initStorageEngine once an engine is running. initStorageEngines skips entries
         * that have it, so the meta partition, started during setup, is not initialized a second
         * time.
         */
        public boolean created;
    }

    /**
     * PartitionConfigurations by partition name
     */
    private HashMap<String, PartitionConfiguration> mPartitionConfigurations = new HashMap<String, PartitionConfiguration>();

    /**
     * a static set of folders which are consumed by a PersistenceConnection
     */
    private static HashSet<String> sFoldersInUse = new HashSet<String>();
    private static final boolean FILE_BASED_LOCKING = false;
    /**
     * Written and read under the class lock in close, isClosed, releaseAfterFailedOpen and the
     * shutdown hook.
     */
    private boolean mClosed = false;
    /**
     * Keeps initializeStructure so that doubleTryEningeInit can wipe a broken partition folder and
     * retry instead of failing.
     */
    private boolean mAutoDrop = false;

    /** the android context */
    private Context mContext;

    /**
     * ctor
     *
     * @param context             the Android context
     * @param base                Base path of storage
     * @param initializeStructure drop an incompatible store and broken partitions instead of failing
     * @throws IOException
     */
    public ImplFileSystemBackendConnection(Context context, File base, boolean initializeStructure) throws IOException {
        mBase = base;
        mContext = context;
        mAutoDrop = initializeStructure;

        if (base == null)
            throw new IllegalArgumentException("base folder cannot be null");
        // mkdirs' result is ignored here; the second exists check below catches a folder that
        // could not be created.
        if (!base.exists()) {
            base.mkdirs();
        }
        if (!base.exists())
            throw new IllegalArgumentException("base folder is not accessible " + base);

        // readVersion returns -1 when version.bin is absent or cannot be read.
        int myPreferencesVersion = readVersion(base);

        // A store that starts out empty gets the current version once its setup is complete.
        String[] baseEntries = base.list();
        // Example: a fresh empty folder has no version.bin, so the version is -1 with zero entries
        // and the current version is written after setup. A non-empty folder without version.bin
        // stays unmarked unless initializeStructure forces a rewrite.
        boolean needsVersionRewrite = myPreferencesVersion == -1 && baseEntries != null && baseEntries.length == 0;
        // With initializeStructure, any stored version other than 4, including -1 for a brand-new
        // folder, deletes and recreates the whole base folder before anything is loaded.
        if (initializeStructure && myPreferencesVersion != VERSION_CURRENT) {
            Log.w(getClass(), "WARNING: store is incompatible, will drop it before initializing");
            if (!FileUtils.delete(base))
                Log.w(getClass(), "WARNING: was not able to delete base folder: " + base);
            if (!base.mkdirs())
                Log.w(getClass(), "WARNING: was not able to create base folder: " + base);

            needsVersionRewrite = true;
        }

        // The class lock makes the check and the claim of the folder path one atomic step across
        // instances. A second connection on the same absolute path fails with IOException until
        // the first one is closed.
        synchronized (ImplFileSystemBackendConnection.class) {
            checkLocked();
            createLock();
            // A hook is registered for each connection and never removed. It closes the connection
            // at JVM exit if it is still open.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    Log.w(getClass(), "!!!! hey, running the shutdown hook for :", ImplFileSystemBackendConnection.this);
                    try {
                        synchronized (ImplFileSystemBackendConnection.class) {
                            // close throws when already closed, so the hook checks isClosed first
                            // under the same class lock.
                            if (!isClosed())
                                close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        try {
            // The view must exist before the meta partition is set up, because partitionCreate
            // writes options through it and loadOptions reads them through it.
            mViewSerializable = new SyncSerializableView(this);

            // The meta partition comes first because loadPartitions reads every other partition's
            // options from it.
            setupMetaPartition(initializeStructure);
            loadPartitions(initializeStructure);

            // Engines for the other partitions start only after all options are loaded and every
            // quota has received onCreate.
            initStorageEngines();
        } catch (Throwable t) {
            // Any failure releases the folder claim and closes the engines started so far, so a
            // later attempt in the same process is not rejected by checkLocked.
            releaseAfterFailedOpen();
            throw t;
        }

        // The version is written only after setup succeeded, so a failed open leaves no
        // current-version marker behind.
        if (needsVersionRewrite) {
            writeVersion(base, VERSION_CURRENT);
        }
    }

    /**
     * Releases the folder and closes the engines started so far when construction fails.
     */
    private void releaseAfterFailedOpen() {
        synchronized (ImplFileSystemBackendConnection.class) {
            mClosed = true;
            try {
                removeLock();
            } catch (Exception e) {
                Log.w(getClass(), e);
            }
        }
        // Partitions whose engine never started still have a null storageEngine and are skipped.
        for (PartitionConfiguration pConf : mPartitionConfigurations.values()) {
            if (pConf.storageEngine != null) {
                try {
                    pConf.storageEngine.close();
                } catch (Exception e) {
                    Log.w(getClass(), e);
                }
            }
        }
        mPartitionConfigurations.clear();
    }

    /**
     * Reads one big-endian int written by writeVersion. IOExceptions are logged, and the method
     * then returns -1 just as for a missing file.
     */
    private synchronized int readVersion(File folder) {
        int version = -1;
        File file = new File(folder, "version.bin");
        if (file.exists()) {

            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                DataInputStream dataIn = new DataInputStream(input);
                version = dataIn.readInt();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(getClass(), e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(getClass(), e);
                    }

                }
            }
        }
        return version;
    }

    /**
     * Overwrites version.bin and syncs the descriptor before closing, so the marker reaches the
     * disk. The method returns false on any IOException.
     */
    private synchronized boolean writeVersion(File folder, int version) {
        boolean result = false;
        File file = new File(folder, "version.bin");

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            DataOutputStream dataOut = new DataOutputStream(output);
            dataOut.writeInt(version);
            dataOut.flush();
            output.getFD().sync();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(getClass(), e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(getClass(), e);
                }

            }
        }

        return result;

    }

    /**
     * Create the meta partition
     *
     * @throws java.io.IOException
     */
    private void createMetaPartition() throws IOException {
        PartitionOptions options = new PartitionOptions();
        // Going through partitionCreate also stores the meta partition's own default options as an
        // entry inside itself, because the configuration is registered before that write.
        partitionCreate(META_PART, options);
    }

    /**
     * Create the meta partition if it does not exist yet, otherwise initialize the existing one
     *
     * @throws java.io.IOException
     */
    private void setupMetaPartition(boolean dropUnexpected) throws IOException {
        // Existence is judged by the folder on disk, since the map is still empty at this point.
        // An existing meta partition gets default options, which are not read back from storage.
        if (!partitionExistsNonCache(META_PART)) {
            Log.w(getClass(), "no meta partition found, recreating empty one");
            createMetaPartition();
        } else {
            PartitionConfiguration pc = new PartitionConfiguration();
            pc.options = new PartitionOptions();
            pc.root = lookupPartition(META_PART);
            pc.partitionName = META_PART;
            initStorageEngine(pc);
            mPartitionConfigurations.put(META_PART, pc);
        }
    }

    /**
     * Writes the current version into the base folder
     *
     * @throws IOException
     */
    private void updateVersionID() throws IOException {
        writeVersion(mBase, VERSION_CURRENT);
    }

    private synchronized void loadPartitions(boolean initializeStructure) throws IOException {
        Log.d(getClass(), "loading partitions...");
        // boot all partitions
        File[] files = mBase.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                String pName = f.getName();
                // The meta partition is already registered by setupMetaPartition and must not be
                // loaded as a user partition.
                if (!pName.equals(META_PART)) {
                    PartitionConfiguration pdata = new PartitionConfiguration();
                    pdata.partitionName = pName;
                    Log.d(getClass(), "found partition ", pName);
                    // A null options entry, a failed read or cast, or a duplicate name all land in
                    // the catch. With initializeStructure only the options entry in the meta
                    // partition is deleted; the folder is left unregistered, and partitionCreate
                    // purges it later if that name is created again.
                    try {
                        PartitionOptions pOptions = loadOptions(pName);

                        if (pOptions == null)
                            throw new IllegalStateException("partitionsoptions may not be null");
                        pdata.options = pOptions;
                        pdata.root = f;

                        if (mPartitionConfigurations.containsKey(pName))
                            throw new RuntimeException("already have the partition: " + pName);
                        mPartitionConfigurations.put(pName, pdata);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (initializeStructure) {
                            Log.w(getClass(), "found incompatible quota or partition, will drop it...");
                            forceDelete(META_PART, createPartConfigHC(pName));
                        } else {
                            throw new IOException(e);
                        }
                    }
                }
            }
        }

        // Quotas get onCreate only after every partition is registered, and before any user engine
        // has been started.
        for (PartitionConfiguration pConfig : mPartitionConfigurations.values()) {
            if (pConfig.options.quota != null) {
                pConfig.options.quota.onCreate(this, pConfig.partitionName);
                Log.d(getClass(), "...loaded quota definition ", pConfig.options.quota);
            }
        }
    }

    private void initStorageEngines() throws IOException {
        for (PartitionConfiguration partConfig : mPartitionConfigurations.values()) {
            // Skips the meta partition and any other entry whose engine was already started.
            if (partConfig.created) {
                Log.w(getClass(), "will not reinit again: " + partConfig.partitionName);
            } else {
                initStorageEngine(partConfig);
            }
        }
    }

    /**
     * Double init tries a last resort self repair, this will drop data but hopefully continue to work
     *
     * @param engine
     * @param partConfig
     * @throws IOException
     */
    private void doubleTryEningeInit(BackendStorageEngine engine, PartitionConfiguration partConfig) throws IOException {
        // On the first failure without auto-drop, the error is wrapped in an IOException. With
        // auto-drop, the partition folder is wiped and recreated empty, and the same engine
        // instance is initialized once more; a second failure propagates unchanged and its data is
        // already gone.
        try {
            engine.init(partConfig.root, this, partConfig.options);
        } catch (Throwable t) {
            t.printStackTrace();
            if (!mAutoDrop) {
                throw new IOException(t);
            } else {
                Log.w(getClass(), "failed to load engine on: " + partConfig.root, " ... killing it for self-repair");
                FileUtils.delete(partConfig.root);
                partConfig.root.mkdir();
                Log.w(getClass(), "...second and last try");
                engine.init(partConfig.root, this, partConfig.options);
            }
        }
    }

    private void initStorageEngine(PartitionConfiguration partConfig) throws IOException {
        // Guards against starting a second engine over one that is already running.
        if (partConfig.storageEngine != null)
            throw new RuntimeException("initStorageEngine on a non empty configuration: " + partConfig + " (" + partConfig.partitionName + ")");

        // an unsupported engine falls through to the next one
        switch (partConfig.options.persistenceClass) {
            // Example: CLASS_FIX_SIZE first tries its engine by reflection. If loading or
            // instantiating fails with a non-IO exception, the error is logged and control falls
            // into the transient case, then the small-blob engine, then the default engine, and
            // finally BackendSimpleFiles. An IOException from init is rethrown, with no fallback.
            case PartitionOptions.CLASS_FIX_SIZE:
                try {
                    @SuppressWarnings("unchecked")
                    Class<BackendStorageEngine> backendClass = (Class<BackendStorageEngine>) Class.forName("de.brilaro.optiety.nfs.BackendFixedBlobs");
                    BackendStorageEngine instance = backendClass.newInstance();
                    doubleTryEningeInit(instance, partConfig);
                    partConfig.storageEngine = instance;
                    Log.w(getClass(), "CLASS_FIX_SIZE using implementation from optiety: " + instance);
                    // The break sits inside the try, so it leaves the switch only when the engine
                    // came up.
                    break;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(getClass(), e);
                }

                Log.w(getClass(), "CLASS_FIX_SIZE from optiety is not supported.");

            // No transient engine exists; this case only logs and continues into the next one.
            case PartitionOptions.CLASS_TRANSIENT:
                Log.w(getClass(), "CLASS_TRANSIENT is not support.");

            case PartitionOptions.CLASS_NORMAL_SMALL:
                try {
                    Class<BackendStorageEngine> backendClass = (Class<BackendStorageEngine>) Class.forName("de.brilaro.optiety.nfsSQL.BackendSQLSmallBlobs");
                    BackendStorageEngine instance = backendClass.newInstance();
                    doubleTryEningeInit(instance, partConfig);
                    partConfig.storageEngine = instance;
                    Log.w(getClass(), "CLASS_NORMAL_SMALL using implementation from optiety: " + instance);
                    break;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(getClass(), e);
                }

                Log.w(getClass(), "CLASS_NORMAL_SMALL from optiety is not supported.");

            default:
                try {
                    Class<BackendStorageEngine> backendClass = (Class<BackendStorageEngine>) Class.forName("de.brilaro.optiety.nfsSQL.BackendSQLMappedSimpleFiles");
                    BackendStorageEngine instance = backendClass.newInstance();
                    doubleTryEningeInit(instance, partConfig);
                    partConfig.storageEngine = instance;
                    Log.w(getClass(), "CLASS_NORMAL using implementation from optiety: " + instance);
                    break;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(getClass(), e);
                }
                Log.w(getClass(), "CLASS_NORMAL from optiety is not supported.");
                // BackendSimpleFiles is the last resort. It is initialized directly, without the
                // wipe-and-retry of doubleTryEningeInit.
                partConfig.storageEngine = new BackendSimpleFiles();
                partConfig.storageEngine.init(partConfig.root, this, partConfig.options);

        }

        partConfig.created = true;

        Log.d(getClass(), "..init storage on " + partConfig.partitionName + ": " + partConfig.storageEngine);

    }

    private void checkAlreadyClosed() throws IOException {
        if (mClosed)
            throw new IOException("The connection has been already closed");
    }

    /** base folder */
    private File mBase;
    /** the typed view */
    private SynchronousPersistenceView<Object> mViewSerializable;

    private File getLock() {
        return new File(mBase, "db.locked");
    }

    private void checkLocked() throws IOException {
        // The lock is only an in-process set keyed by absolute path; no lock file is written.
        if (sFoldersInUse.contains(mBase.getAbsolutePath())) {
            throw new IOException("The folder " + mBase + " is already in use. Please close the other connection before.");
        }
    }

    private void createLock() throws IOException {
        sFoldersInUse.add(mBase.getAbsolutePath());
    }

    private void removeLock() throws IOException {
        sFoldersInUse.remove(mBase.getAbsolutePath());
    }

    private File lookupPartition(String part) {
        PartitionConfiguration pc = mPartitionConfigurations.get(part);
        // Unregistered names resolve to a subfolder of base. partitionCreate and
        // partitionExistsNonCache rely on this to find folders before they are registered.
        return pc != null ? pc.root : new File(mBase, part);
    }

    private <E> void process(String partition, Key hc, IOTransferable<E> transferable, boolean read) throws IOException {
        checkAlreadyClosed();
        checkPartitionExists(partition);
        PartitionConfiguration pConf = mPartitionConfigurations.get(partition);

        Quota quota = pConf.options.quota;
        // The partition's quota, which may be null, goes to the engine together with the transfer,
        // so the engine applies it on both reads and writes.
        pConf.storageEngine.process(hc, quota, transferable, read);
    }

    @Override
    public <E> void read(String partition, Key hc, IOTransferable<E> transferable) throws IOException {
        process(partition, hc, transferable, true);
    }

    @Override
    public <E> void write(String partition, Key hc, IOTransferable<E> transferable) throws IOException {
        process(partition, hc, transferable, false);
    }

    @Override
    public void delete(String partition, Key hc) throws IOException {
        checkAlreadyClosed();
        checkPartitionExists(partition);
        PartitionConfiguration pConf = mPartitionConfigurations.get(partition);

        Quota quota = pConf.options.quota;

        // The size is taken before the delete so that the quota can account for the bytes being
        // freed.
        long size = pConf.storageEngine.getUsedBytes(hc);
        if (quota != null) {
            quota.beforeDelete(hc, size);
        }
        pConf.storageEngine.delete(hc);

    }

    /**
     * Unlike delete, this skips the open and existence checks and only logs IOExceptions. That
     * lets loadPartitions drop a bad options entry without aborting the open. It needs the meta
     * partition to be registered already.
     */
    private void forceDelete(String partition, Key hc) {
        try {
            Log.w(getClass(), "force delete...");
            PartitionConfiguration pConf = mPartitionConfigurations.get(partition);

            Quota quota = pConf.options.quota;

            long size = pConf.storageEngine.getUsedBytes(hc);
            if (quota != null) {
                quota.beforeDelete(hc, size);
            }
            pConf.storageEngine.delete(hc);
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(getClass(), e);
        }
    }

    private Key createPartConfigHC(String partition) {
        // Example: partition "photos" is stored under the meta key "partConfig_photos".
        return new KString("partConfig_" + partition);
    }

    private PartitionOptions loadOptions(String partition) throws IOException {
        Key hc = createPartConfigHC(partition);
        // The result is cast to PartitionOptions. Any other stored type throws ClassCastException,
        // which loadPartitions catches.
        PartitionOptions quota = (PartitionOptions) mViewSerializable.read(META_PART, hc, null);
        return quota;
    }

    @Override
    synchronized public void
    partitionCreate(final String partition, PartitionOptions options) throws IOException {
        checkAlreadyClosed();
        // The logical check uses the map. The physical check below purges a leftover folder whose
        // partition was never registered.
        if (partitionExists(partition)) {
            throw new IOException("partition already exists: " + partition);
        }
        File p = lookupPartition(partition);
        Log.w(getClass(), "try to create partition " + p);
        if (p.exists()) {
            Log.w(getClass(), "partition (" + partition + ") seems already to exist, however partition does not exist logically. Will try to purge...");
            if (!FileUtils.delete(p)) {
                Log.w(getClass(), "was not able to remove invalid partition " + p);
            } else {
                Log.w(getClass(), "removed invalid partition successfully " + p);
            }
        }

        // When mkdirs fails, a probe byte is written into the parent folder. If the parent is not
        // writable, that write throws first; otherwise the IOException below reports that the
        // parent accepts writes.
        if (!p.mkdirs()) {
            Log.w(getClass(), Native.getRuntime().toString());
            FileOutputStream fos = new FileOutputStream(new File(p.getParentFile(), "writetest.bin"));
            fos.write(1);
            fos.close();
            throw new IOException("application is inconsistent directory does not exist but cannot create but was to able to write into " + p);
        }

        if (options == null)
            options = new PartitionOptions();
        PartitionConfiguration pData = new PartitionConfiguration();
        pData.partitionName = partition;
        pData.options = options;
        pData.root = p;

        // The engine starts before the partition is registered. If init throws, the name stays
        // unregistered while the new folder remains on disk.
        initStorageEngine(pData);
        mPartitionConfigurations.put(partition, pData);

        Key hc = createPartConfigHC(partition);
        // The options are persisted only after registration. For the meta partition itself, this
        // write needs the entry that was just added to the map.
        mViewSerializable.write(META_PART, hc, options);

        if (pData.options.quota != null) {
            pData.options.quota.onCreate(this, partition);
        }
        pData.created = true;
    }

    @Override
    synchronized public void partitionDelete(String partition) throws IOException {
        checkAlreadyClosed();
        // The engine is closed before its folder is deleted. The map entry is removed only when
        // the deletion succeeded.
        mPartitionConfigurations.get(partition).storageEngine.close();

        File p = lookupPartition(partition);
        if (!FileUtils.delete(p))
            throw new IOException("could not delete partition in " + p);
        mPartitionConfigurations.remove(partition);
    }

    private void checkPartitionExists(String partition) throws IOException {
        PartitionConfiguration pData = mPartitionConfigurations.get(partition);
        if (pData == null) {
            throw new IOException("partition does not exist: " + partition);
        }
    }

    private boolean partitionExistsNonCache(String partition) throws IOException {
        return lookupPartition(partition).exists();
    }

    @Override
    public boolean partitionExists(String partition) throws IOException {
        checkAlreadyClosed();
        PartitionConfiguration pData = mPartitionConfigurations.get(partition);
        return pData != null;
    }

    /**
     * Sums the engine's per-key sizes over every entry, so the cost grows with the number of keys
     * in the partition.
     */
    @Override
    public long getUsedBytes(String partition) throws IOException {
        checkAlreadyClosed();
        long res = 0;

        PartitionConfiguration pData = mPartitionConfigurations.get(partition);
        Iterator<Key> keys = pData.storageEngine.listEntries();
        while (keys.hasNext()) {
            Key key = keys.next();
            long size = pData.storageEngine.getUsedBytes(key);
            res += size;
        }
        return res;
    }

    /**
     * Returns a new list on each call, and it includes the meta partition. Each Partition reads
     * its name and quota from the live configuration object.
     */
    @Override
    synchronized public List<Partition> getPartitions() throws IOException {
        checkAlreadyClosed();
        ArrayList<Partition> res = new ArrayList<Partition>(mPartitionConfigurations.values().size());
        for (final PartitionConfiguration pConf : mPartitionConfigurations.values()) {
            res.add(new Partition() {
                @Override
                public Quota getQuota() {
                    return pConf.options.quota;
                }

                @Override
                public String getName() {
                    return pConf.partitionName;
                }
            });
        }
        return res;
    }

    /**
     * Closes every engine and deletes the whole base folder. It then recreates the folder with
     * only an empty meta partition and a current version marker. The folder claim stays in
     * sfoldersInUse, so createLock only re-adds the same path.
     */
    @Override
    synchronized public void dropAll() throws IOException {
        checkAlreadyClosed();
        synchronized (ImplFileSystemBackendConnection.class) {
            for (PartitionConfiguration pc : mPartitionConfigurations.values()) {
                Log.w(getClass(), "closing implementation " + pc.storageEngine);
                pc.storageEngine.close();
            }

            if (!FileUtils.delete(mBase))
                throw new IOException("could not delete base folder " + mBase);

            mPartitionConfigurations.clear();

            mBase.mkdir();
            createLock();
            createMetaPartition();
            updateVersionID();
        }
    }

    @Override
    public Iterator<Key> listEntries(String partition) throws IOException {
        checkAlreadyClosed();
        checkPartitionExists(partition);
        return mPartitionConfigurations.get(partition).storageEngine.listEntries();
    }

    @Override
    public long getUsedBytes(String partition, Key hc) throws IOException {
        checkAlreadyClosed();
        checkPartitionExists(partition);
        return mPartitionConfigurations.get(partition).storageEngine.getUsedBytes(hc);
    }

    @Override
    public boolean exists(String partition, Key hc) throws IOException {
        checkAlreadyClosed();
        checkPartitionExists(partition);
        return mPartitionConfigurations.get(partition).storageEngine.exists(hc);
    }

    @Override
    public boolean isSynchron() {
        return true;
    }

    @Override
    synchronized public void close() throws IOException {
        // A second close throws IOException, which is why the shutdown hook and finalize check
        // isClosed first.
        checkAlreadyClosed();
        synchronized (ImplFileSystemBackendConnection.class) {
            // The flag and the folder release change together under the class lock, so another
            // connection can claim the folder as soon as this block ends.
            mClosed = true;
            removeLock();
        }
        for (PartitionConfiguration pConf : mPartitionConfigurations.values()) {
            pConf.storageEngine.close();
        }

        mPartitionConfigurations.clear();

    }

    @Override
    public boolean isClosed() throws IOException {
        synchronized (ImplFileSystemBackendConnection.class) {
            return mClosed;
        }
    }

    @Override
    synchronized protected void finalize() throws Throwable {
        super.finalize();
        // Closes a connection that is collected while still open, which releases its folder claim
        // and engines.
        if (!isClosed()) {
            close();
        }
    }

    @Override
    public <E> E openDirect(String partition, Key hashcode, Class<E> clazz) throws IOException {
        checkAlreadyClosed();
        checkPartitionExists(partition);
        return mPartitionConfigurations.get(partition).storageEngine.openDirect(hashcode, clazz);
    }

    private WeakLinkedList<PersistenceConnectionObserver> mObserver = new WeakLinkedList<>();

    /**
     * Bound to the main looper, so observer callbacks always run on the main thread whatever
     * thread triggers them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    protected void notifyServiceObserver(final EachClosure<PersistenceConnectionObserver> c) {
        // The closure runs later on the main thread, after this method has returned to its caller.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObserver.each(c);
            }
        });
    }

    @Override
    public void flush(String partition) throws IOException {
        // On a closed connection flush does nothing instead of throwing like the other data calls.
        if (!mClosed)
            mPartitionConfigurations.get(partition).storageEngine.flush();
    }

    @Override
    public Context getAndroidContext() {
        return mContext;
    }
}
