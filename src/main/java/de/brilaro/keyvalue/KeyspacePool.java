/*
 * Keeps a pool of keyspace backends, each with an optional quota, opened lazily by name from
 * configuration held by a KeyspacePoolManager. Opening, teardown, removal, config-driven updates,
 * final destruction and flushing are submitted as tasks to mExecutorService, which createPool
 * builds with one thread, so those tasks run one at a time in submission order. Opened instances
 * live in mInstances, and registered IStoreObserver listeners are told when a keyspace becomes
 * available or unavailable. The manager reports configuration changes through this pool's observer
 * callbacks, which queue teardowns and possibly folder deletions. destroy can be reached from
 * close, finalize or a JVM shutdown hook; it notifies observers, queues a final teardown of every
 * instance, then shuts the executor down and waits for it.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Objects;
import de.brilaro.keyvalue.keyspaces.KeyspaceDelegate;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the pool itself and as the configuration observer that the constructor registers with
 * the manager.
 */
public class KeyspacePool implements IKeyspacePool, IKeyspaceConfigurationObserver {
    /**
     * Set to true only inside the synchronized block of destroy; destroy's first check and
     * isDestroyed read it without the lock.
     */
    private boolean mDestroyed;
    /**
     * Maps keyspace name to its opened holder; entries are added and removed only inside executor
     * tasks, while getKeyspace and onKeyspaceConfigurationRemoved read it from the calling thread.
     */
    private Map<String, InstanceHolder> mInstances = Collections
            .synchronizedMap(new HashMap<String, InstanceHolder>());
    /**
     * Notifications iterate over an array snapshot of this list, so a listener may register or
     * unregister during a callback without disturbing the loop.
     */
    private List<IStoreObserver> mObservers = Collections
            .synchronizedList(new ArrayList<IStoreObserver>());
    /**
     * This flag and the next decide which callbacks each returned future gets; neither is
     * reassigned in this class, so both stay true.
     */
    private boolean mAddExceptionCallbacks = true;
    private boolean mAddOriginallyCalledHereStacks = true;
    // single-threaded, serializes all changes on the keyspaces
    protected ListeningExecutorService mExecutorService;
    /**
     * Supplies the per-keyspace configuration maps, the global settings, the pool name, and
     * persistence of removals.
     */
    protected KeyspacePoolManager mKeyspacePoolManager;
    /**
     * Registered on every backend made by createKeyspace; of its callbacks, only fatal corruption
     * does anything.
     */
    private IKeyspaceObserver mCorruptedObserver = new IKeyspaceObserver() {

        private Map<String, Integer> mDeadEndCounter = new HashMap<String, Integer>();

        @Override
        public void onTransactionStarted(IKeyspaceBackend keyspace,
                IKeyspaceTransaction transaction) {

        }

        @Override
        public void onTransactionWritten(IKeyspaceBackend keyspace,
                IKeyspaceTransaction transaction, IKey key, long oldSize, long newSize)
                throws QuotaException {

        }

        @Override
        public void onTransactionRead(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction,
                IKey key, long length) throws QuotaException {

        }

        @Override
        public void onTransactionDeleted(IKeyspaceBackend keyspace,
                IKeyspaceTransaction transaction, IKey key, long oldSize) throws QuotaException {

        }

        @Override
        public void onRolledback(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction)
                throws Exception {

        }

        @Override
        public void onTransactionExists(IKeyspaceBackend keyspace,
                IKeyspaceTransaction transaction, IKey key) throws QuotaException {

        }

        @Override
        public void onFatalCorruption(IKeyspaceBackend mKeyspace, Throwable e) {
            // Queues a teardown of the corrupted keyspace and blocks until it finishes;
            // interruption or a failed teardown is only printed, and nothing is rethrown to the
            // backend.
            try {

                keyspaceTearDown(mKeyspace.getName()).get();

            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onCommitted(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction)
                throws Exception {

        }
    };

    /**
     * Holds the pool through a weak reference so the registered hook does not keep it strongly
     * reachable; if the pool was already collected, the hook does nothing.
     */
    private static class ShutdownThread extends Thread {
        private WeakReference<KeyspacePool> mPool;


        public ShutdownThread(KeyspacePool pool) {
            mPool = new WeakReference<KeyspacePool>(pool);
        }

        public void run() {
            try {
                KeyspacePool keyspacePool = mPool.get();
                if (keyspacePool != null) {
                    System.out.println("!!!!! Shutdown Hook of KeyspacePool will destroy now...");
                    keyspacePool.destroy();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * One opened keyspace: the backend, its optional quota, and the name it is stored under in
     * mInstances.
     */
    private static class InstanceHolder {
        IKeyspaceBackend keyspace;
        IQuota quota;
        String name;

        /**
         * Destroys the backend before the quota and nulls each field, so a second call does
         * nothing; if the backend's destroy throws, the quota is left undestroyed and the backend
         * field stays set.
         */
        void destroy() throws Exception {
            if (keyspace != null) {
                keyspace.destroy();
            }
            keyspace = null;
            if (quota != null) {
                quota.destroy();
            }
            quota = null;

        }
    }

    public KeyspacePool(final KeyspacePoolManager poolManager) {
        mKeyspacePoolManager = poolManager;
        // The executor exists before the pool registers as an observer, so configuration callbacks
        // that arrive right after registration can already submit tasks.
        mExecutorService = createPool();
        mKeyspacePoolManager.registerObserver(this);
        // destroy the underlying backends on exit, otherwise their data may stay unsaved
        Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
    }

    @Override
    public void registerObserver(IStoreObserver listener) {
        // Removing first means a listener equal to one already present is held once, not twice.
        unregisterObserver(listener);
        mObservers.add(listener);
    }

    @Override
    public void unregisterObserver(IStoreObserver listener) {
        mObservers.remove(listener);
    }

    private void notifyKeyspaceAvailable(String keyspaceName) {
        IStoreObserver[] array = mObservers.toArray(new IStoreObserver[0]);
        for (IStoreObserver l : array) {
            l.onKeyspaceAvailable(this, keyspaceName);
        }

    }

    private void notifyKeyspaceUnavailable(String keyspaceName) {
        IStoreObserver[] array = mObservers.toArray(new IStoreObserver[0]);
        for (IStoreObserver l : array) {
            l.onKeyspaceUnavailable(this, keyspaceName);
        }
    }

    private void notifyDestroy() throws Exception {
        IStoreObserver[] array = mObservers.toArray(new IStoreObserver[0]);
        for (IStoreObserver l : array) {
            l.onDestroy(this);
        }

    }

    /**
     * Opens the keyspace on the executor if needed; the future resolves to a new KeyspaceDelegate
     * bound to this pool by name, not to the backend itself.
     */
    @Override
    public ListenableFuture<IKeyspace> keyspace(final String keyspace) {
        final ListenableFuture<IKeyspace> future = mExecutorService
                .submit(new Callable<IKeyspace>() {
                    @Override
                    public IKeyspace call() throws Exception {
                        return internalKeyspace(keyspace);
                    }
                });
        if (mAddExceptionCallbacks) {
            future.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            // The CalledHereCallback is built here on the calling thread, before the task has run.
            future.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return future;
    }

    /**
     * Synchronous lookup that never opens anything: it returns the raw backend only if an earlier
     * task already opened it, and null otherwise.
     */
    @Override
    public IKeyspace getKeyspace(String keyspace) {
        InstanceHolder holder = mInstances.get(keyspace);
        if (holder == null) {
            return null;
        }
        return holder.keyspace;
    }

    /**
     * An explicit KEYSPACE_FOLDER wins; otherwise the folder is the KEYSPACE_NAME under the
     * DEFAULT_KEYSPACE_FOLDER setting, e.g. default "/data/ks" and name "users" give
     * /data/ks/users, and with neither set it throws.
     */
    private File resolveKeyspaceFolder(Map<String, String> config) {
        if (!config.containsKey("KEYSPACE_FOLDER")) {
            String defaultfolder = (String) mKeyspacePoolManager.getSettings().get("DEFAULT_KEYSPACE_FOLDER");
            if (defaultfolder == null) {
                throw new IllegalArgumentException(
                        "neither a default keyspace folder is defined nor a proper folder in actual configuration for keyspace " +
                                config.get("KEYSPACE_NAME"));
            }

            return
                    new File(new File(defaultfolder), config.get("KEYSPACE_NAME"));
        }

        return new File(config.get("KEYSPACE_FOLDER"));
    }

    /**
     * Same rule as the keyspace folder but with a "quota_" prefix, so default "/data/ks" and name
     * "users" give /data/ks/quota_users.
     */
    private File resolveKeyspaceQutaFolder(Map<String, String> config) {
        if (!config.containsKey("QUOTA_FOLDER")) {
            String defaultfolder = (String) mKeyspacePoolManager.getSettings().get("DEFAULT_KEYSPACE_FOLDER");
            if (defaultfolder == null) {
                throw new IllegalArgumentException(
                        "neither a default keyspace folder is defined nor a proper folder in actual configuration for keyspace " +
                                config.get("KEYSPACE_NAME"));
            }

            return
                    new File(new File(defaultfolder), "quota_" + config.get("KEYSPACE_NAME"));
        }

        return new File(config.get("QUOTA_FOLDER"));
    }

    /**
     * Runs only inside executor tasks. An existing holder with a backend is reused; otherwise the
     * config is loaded, folders are filled in, the backend and then the quota are created, and the
     * holder is stored before observers hear of it.
     */
    private KeyspaceDelegate internalKeyspace(String keyspace) throws Exception {
        InstanceHolder current = mInstances.get(keyspace);
        IKeyspaceBackend exp = current == null ? null : current.keyspace;

        if (exp == null) {
            Map<String, String> config = mKeyspacePoolManager.getKeyspace(keyspace);
            if (config == null) {
                throw new IllegalArgumentException("the keyspace " + keyspace +
                        " is unkown in pool " + mKeyspacePoolManager.getPoolName());
            }

            System.out.println("internalKeyspace init: " + config);

            // resolve the folders if the configuration does not define them
            if (!config.containsKey("KEYSPACE_FILE") && !config.containsKey("KEYSPACE_FOLDER")) {
                // The map is copied before put so the manager's stored configuration is not
                // altered by the resolved paths.
                config = new HashMap<String, String>(config);
                File res = resolveKeyspaceFolder(config);
                config.put("KEYSPACE_FOLDER", res.getAbsolutePath());
            }

            // A quota folder is resolved only when a quota class is configured and no QUOTA_FOLDER
            // is given.
            if (config.containsKey("KEYSPACE_QUOTA_CLASS") && !config.containsKey("QUOTA_FOLDER")) {
                config = new HashMap<String, String>(config);
                File res = resolveKeyspaceQutaFolder(config);
                config.put("QUOTA_FOLDER", res.getAbsolutePath());
            }

            exp = createKeyspace(config);

            IQuota quota = null;
            if (config.containsKey("KEYSPACE_QUOTA_CLASS")) {
                // The quota is created after the backend because createQuota hands it the backend.
                quota = createQuota(config, exp);
            }

            InstanceHolder holder = new InstanceHolder();
            holder.keyspace = exp;
            holder.quota = quota;
            holder.name = keyspace;

            // The holder is stored before notifying, so an observer calling getKeyspace during
            // onKeyspaceAvailable already sees the backend.
            mInstances.put(keyspace, holder);
            notifyKeyspaceAvailable(keyspace);
        }

        // A fresh delegate is returned on every call, including when the backend was already open.
        KeyspaceDelegate delegate = new KeyspaceDelegate(exp.getName(), this);
        return delegate;
    }

    @Override
    public ListenableFuture<Void> keyspaceRemove(final String keyspace) {
        // Tears down first so the backend and quota are destroyed before their folders are
        // deleted, then drops the configuration from the manager and saves it.
        final ListenableFuture<Void> future = mExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                Map<String, String> config = mKeyspacePoolManager.getKeyspace(keyspace);

                // maybe already torn down, not important anyway
                internalTearDown(keyspace);

                // The folder is computed from the configuration even when the keyspace was never
                // opened, so its data is removed either way.
                File keyspaceFolder = resolveKeyspaceFolder(config);
                if (keyspaceFolder != null) {
                    Filesystem.getInstance().deleteRecursive(keyspaceFolder);
                }


                // The quota folder is deleted only when the configuration names a quota class.
                if (config.containsKey("KEYSPACE_QUOTA_CLASS")) {
                    File quotaFolder = resolveKeyspaceQutaFolder(config);
                    if (quotaFolder != null) {
                        Filesystem.getInstance().deleteRecursive(quotaFolder);
                    }
                }

                // now it is a "non-configured keyspace"
                mKeyspacePoolManager.removeKeyspace(keyspace);
                mKeyspacePoolManager.save();

                return null;
            }
        });
        if (mAddExceptionCallbacks) {
            future.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            future.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return future;
    }

    /**
     * Checks existence by opening the keyspace, so a true result also leaves it open and announced
     * to observers.
     */
    @Override
    public ListenableFuture<Boolean> keyspaceExists(final String keyspace) {
        // Created up front so the task can report a caught exception to the same callback that is
        // later attached to the future.
        final CalledHereCallback callerErrorTrace = mAddOriginallyCalledHereStacks ? new CalledHereCallback("", false, mAddExceptionCallbacks) : null;

        final ListenableFuture<Boolean> future = mExecutorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                // shall return false, if not found
                try {
                    // Any failure, including an unknown name, is printed, passed to the
                    // caller-trace callback, and turned into false, so the future itself does not
                    // fail for that reason.
                    return internalKeyspace(keyspace) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callerErrorTrace != null)
                        callerErrorTrace.onFailure(e);

                    return false;
                }
            }
        });
        if (mAddExceptionCallbacks) {
            future.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            future.addCallback(callerErrorTrace);
        }
        return future;
    }

    /**
     * Observers are told first, while the holder is still in mInstances; they are told even if no
     * holder exists for the name.
     */
    private void internalTearDown(String keyspaceName) throws Exception {
        notifyKeyspaceUnavailable(keyspaceName);
        InstanceHolder holder = mInstances.remove(keyspaceName);
        if (holder != null) {
            holder.destroy();
        }
    }

    @Override
    public ListenableFuture<Void> keyspaceTearDown(final String keyspace) {
        ListenableFuture<Void> future = mExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                internalTearDown(keyspace);
                return null;
            }
        });
        if (mAddExceptionCallbacks) {
            future.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            future.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return future;
    }

    @Override
    public ListenableFuture<Void> close() {
        // Runs destroy on GCD instead of the pool executor: destroy waits for a task queued on
        // that single thread and for its termination, which could never happen if the waiting were
        // done on that thread.
        ListenableFuture<Void> future = GCD.<Void>submit("DefaultStore_close", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                KeyspacePool.this.destroy();
                return null;
            }
        });
        if (mAddExceptionCallbacks) {
            future.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            future.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }

        return future;
    }

    /**
     * If one holder's destroy throws, the remaining holders are skipped and neither collection is
     * cleared.
     */
    private void internalDestroy() throws Exception {
        for (InstanceHolder holder : mInstances.values()) {
            notifyKeyspaceUnavailable(holder.name);
            holder.destroy();
        }
        mInstances.clear();
        // Clearing observers means no notification is delivered after this point.
        mObservers.clear();
    }

    private ListenableFuture<Void> asyncDestroy() {
        ListenableFuture<Void> future = mExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                internalDestroy();

                return null;
            }
        });
        if (mAddExceptionCallbacks) {
            future.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            future.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return future;
    }

    /**
     * Observers get onDestroy before the final teardown is queued; a call after the flag is set
     * skips both the notification and the rest.
     */
    @Override
    public void destroy() throws Exception {
        if (!mDestroyed) {
            notifyDestroy();
        }

        synchronized (this) {
            if (mDestroyed) {
                return;
            }

            mDestroyed = true;

            // Queued before shutdown so it is accepted; shutdown still lets already queued tasks
            // finish but rejects later submissions.
            ListenableFuture<Void> future = asyncDestroy();

            mExecutorService.shutdown();

            // A failure in the final teardown surfaces here as an ExecutionException, and the
            // termination wait below is then skipped.
            future.get();
            mExecutorService.awaitTermination(1, TimeUnit.DAYS);
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void finalize() throws Throwable {
        // Collection of the pool also triggers destroy, which does nothing if it already ran.
        destroy();

        super.finalize();
    }

    /**
     * One thread is what makes submitted tasks run one after another; an override that returns a
     * multi-threaded executor would let them overlap.
     */
    protected ListeningExecutorService createPool() {
        return MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1, new NamedThreadFactory("IStore", Thread.NORM_PRIORITY)));
    }

    /**
     * The backend class comes from the configuration through KeyspacePropertiesBuilder and needs a
     * no-argument constructor; the corruption observer is attached after create succeeds.
     */
    protected IKeyspaceBackend createKeyspace(Map<String, String> config) throws Exception {
        KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(config);
        IKeyspaceBackend keyspace = (IKeyspaceBackend) builder.getKeyspaceClass().newInstance();
        keyspace.create(this, config);
        keyspace.registerObserver(mCorruptedObserver);
        return keyspace;
    }

    /**
     * Like the backend, the quota class is loaded from the configuration and built with its
     * no-argument constructor.
     */
    protected IQuota createQuota(Map<String, String> config, IKeyspaceBackend keyspace) throws Exception {
        KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(config);
        IQuota quota = (IQuota) builder.getQuotaClass().newInstance();
        quota.create(this, keyspace, config);

        return quota;
    }

    @Override
    public KeyspacePoolManager getManager() {
        return mKeyspacePoolManager;
    }

    /**
     * Nothing is opened here; a newly configured keyspace is opened on its first request.
     */
    @Override
    public void onKeyspaceConfigurationAdded(KeyspacePoolManager poolManager, Map<String, String> config) {

    }

    @Override
    public void onKeyspaceConfigurationChanged(KeyspacePoolManager poolManager,
            Map<String, String> oldConfig, Map<String, String> newConfig) {
        // Each flag is the negated Objects.equals of the old and new lookups. The results go to
        // keyspaceUpdate as the changed-class flags, where they decide whether folders are
        // deleted.
        boolean quotaClassChanged =
                !Objects.equals(oldConfig.get("KEYSPACE_QUOTA_CLASS"),
                        newConfig.get("KEYSPACE_QUOTA_CLASS"));
        boolean keyspaceClassChanged =
                !Objects.equals(oldConfig.get("KEYSPACE_BACKEND_CLASS"),
                        newConfig.get("KEYSPACE_BACKEND_CLASS"));

        // The update is keyed by the new configuration's name, e.g. a backend class changing from
        // one value to another sets keyspaceClassChanged and the folder is deleted.
        keyspaceUpdate(newConfig.get("KEYSPACE_NAME"),
                quotaClassChanged, keyspaceClassChanged)
                .addCallback(new ExceptionCallback());
    }

    @Override
    public void onKeyspaceConfigurationRemoved(KeyspacePoolManager poolManager,
            Map<String, String> oldConfig) {
        // Only a keyspace that is currently open is removed; for one never opened, its folders and
        // configuration are not touched here.
        if (mInstances.containsKey(oldConfig.get("KEYSPACE_NAME"))) {
            keyspaceRemove(oldConfig.get("KEYSPACE_NAME"))
                    .addCallback(new ExceptionCallback());
        }
    }

    /**
     * Reads the configuration the manager now holds, tears the keyspace down, and deletes folders
     * only for changed classes; the keyspace is reopened with the new classes on its next request.
     */
    private ListenableFuture<Void> keyspaceUpdate(final String keyspace,
            final boolean hasChangedQuotaClass, final boolean hasChangedKeyspaceClass) {
        ListenableFuture<Void> res = mExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                Map<String, String> config = mKeyspacePoolManager.getKeyspace(keyspace);

                // maybe already torn down, not important anyway
                internalTearDown(keyspace);

                // Resolved even when the backend class is unchanged, so without KEYSPACE_FOLDER or
                // a default folder the task fails here with IllegalArgumentException.
                File keyspaceFolder = resolveKeyspaceFolder(config);
                if (hasChangedKeyspaceClass && keyspaceFolder != null) {
                    Filesystem.getInstance().deleteRecursive(keyspaceFolder);
                }

                // The quota folder is deleted only if the quota class changed and the new
                // configuration still names one.
                if (hasChangedQuotaClass &&
                        config.containsKey("KEYSPACE_QUOTA_CLASS")) {
                    File quotaFolder = resolveKeyspaceQutaFolder(config);
                    if (quotaFolder != null) {
                        Filesystem.getInstance().deleteRecursive(quotaFolder);
                    }
                }
                // keyspace will be reopened lazily

                return null;
            }
        });
        if (mAddExceptionCallbacks) {
            res.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            res.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return res;
    }

    @Override
    public ListenableFuture<Void> flush() {
        // runs on the pool executor and waits until every keyspace and quota has been flushed
        return mExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Each holder is flushed on its own GCD task, so keyspaces flush in parallel while
                // this task holds the single executor thread, and no other pool task runs until
                // all flushes finish.
                ArrayList<Future<Void>> futures = new ArrayList<>();
                for (final InstanceHolder h : mInstances.values()) {
                    if (h != null) {

                        futures.add(GCD.<Void>submit("flush_" + h.name, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {


                                h.keyspace.persistenceFlush();
                                if (h.quota != null) {
                                    h.quota.flush();
                                }

                                return null;
                            }
                        }));
                    }
                }

                // Waits in list order; the first failure is rethrown and the futures after it are
                // not waited for.
                for (Future<Void> future : futures) {
                    future.get();
                }

                return null;
            }
        });
    }
}
