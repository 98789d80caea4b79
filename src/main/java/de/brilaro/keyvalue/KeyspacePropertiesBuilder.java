package de.brilaro.keyvalue;


import de.brilaro.keyvalue.keyspaces.KeyspaceFiles;
import de.brilaro.keyvalue.keyspaces.KeyspaceInMemory;
import de.brilaro.keyvalue.quota.QuotaLFU;
import de.brilaro.keyvalue.quota.QuotaLRU;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper class which allows fluent configuration of a keyspace using builder methods and provides an api getters
 * to all systems configuration values
 */
public class KeyspacePropertiesBuilder {
    // classes
    public static final String KEYSPACE_BACKEND_CLASS = "KEYSPACE_BACKEND_CLASS";
    /**
     * The constant name differs from the stored key string; manifests use "KEYSPACE_NAME".
     */
    public static final String KEYSPACE_ID = "KEYSPACE_NAME";
    public static final String KEYSPACE_QUOTA_CLASS = "KEYSPACE_QUOTA_CLASS";

    // properties
    public static final String KEYSPACE_READONLY = "KEYSPACE_READONLY";
    public static final String KEYSPACE_QUOTA_SIZE = "KEYSPACE_QUOTA_SIZE";
    public static final String KEYSPACE_ADT_HINT = "KEYSPACE_ADT_HINT";



    // System constants
    public static final String KEYSPACE_FOLDER = "KEYSPACE_FOLDER";

    public static final String KEYSPACE_FILE = "KEYSPACE_FILE";
    public static final String QUOTA_FOLDER = "QUOTA_FOLDER";

    public static final String KEYSPACE_CHUNKS_SIZE = "KEYSPACE_CHUNKS_SIZE";

    /**
     * The key in the property map under which the first value provided for quota is placed. It is kept when the
     * quota is later rescaled.
     */
    public static final String QUOTA_META_INIT_VALUE = "quota_meta_max";

    public static final String KEYSPACE_QUOTA_STRATEGY_NONE = "KEYSPACE_QUOTA_STRATEGY_NONE";
    public static final String KEYSPACE_QUOTA_STRATEGY_RM_LEAST_READ = "KEYSPACE_QUOTA_STRATEGY_RM_LEAST_READ";

    public static final String KEYSPACE_CHUNKS_MAX = "KEYSPACE_CHUNKS_MAX";
    /**
     * The stored key string differs from the constant name; manifests use
     * "KEYSPACE_CHUNKS_ENLARGE".
     */
    public static final String KEYSPACE_CHUNKS_PREALLOCATE = "KEYSPACE_CHUNKS_ENLARGE";
    public static final String KEYSPACE_COMMIT_MODE = "KEYSPACE_COMMIT_MODE";

    public static final byte ADT_NONE = 0;

    /**
     * To indicate that the hint comes from md5/sha1 or other regular or random datasource.
     */
    public static final byte ADT_MD5 = 1;

    /**
     * To indicate that the hint comes from a zip/gzip datasource.
     */
    public static final byte ADT_ZIP = 2;

    /**
     * Strategies for purging entries.
     */
    public enum PurgeMode {
        LFU,
        ARC,
        MRU,
        RR,
        LRU,
        NONE
    }

    /**
     * Flush modes while updating data.
     */
    public enum FlushMode {
        /**
         * Never flushes (explicit demand only!)
         */
        FLUSH_NEVER,
        /**
         * Flushes on each write() operation.
         */
        FLUSH_IMMEDIATE,
        /**
         * Delayed flush.
         */
        FLUSH_DELAYED
    }


    /**
     * The collected key,value properties for public key storage/transmission.
     */
    protected Map<String, String> mProperties;


    /**
     * Creates a new keyspace wizard with currently preset properties.
     *
     * @param properties is the map expandable with information about the keyspace
     */
    public KeyspacePropertiesBuilder(Map<String, String> properties) {
        if (properties != null) {
            // The given map is used as-is, not copied, so every setter also changes the caller's
            // map.
            mProperties = properties;
        } else {
            mProperties = new HashMap<>();
        }
    }

    /**
     * Creates a new keyspace wizard with default settings.
     */
    public KeyspacePropertiesBuilder() {
        mProperties = new HashMap<>();
    }


    /**
     * Makes this keyspace volatile (without any support to flush into file).
     *
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setKeyspaceClassTransient() {
        return setKeyspaceClass(KeyspaceInMemory.class);
    }

    /**
     * Makes this keyspace persistent to files.
     *
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setKeyspaceClassPersistent() {
        return setKeyspaceClass(KeyspaceFiles.class);
    }

    /**
     * Sets the given class as the backend store.
     *
     * @param keyspaceClass is the class for the backend store.
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setKeyspaceClass(Class<? extends IKeyspaceBackend> keyspaceClass) {
        mProperties.put(KEYSPACE_BACKEND_CLASS, keyspaceClass.getName());
        return this;
    }

    /**
     * Returns the currently configured keyspace backend class or KeyspaceFiles if not set.
     *
     * @return the backend class
     * @throws ClassNotFoundException is thrown, if the class is configured, but not found.
     */
    public Class<? extends IKeyspaceBackend> getKeyspaceClass() throws ClassNotFoundException {
        if (mProperties.get(KEYSPACE_BACKEND_CLASS) == null) {
            return KeyspaceFiles.class;
        }
        // The stored name is cast without a check. A class that does not implement
        // IKeyspaceBackend only fails later, when it is used.
        return (Class<? extends IKeyspaceBackend>) Class.forName(mProperties.get(KEYSPACE_BACKEND_CLASS));
    }

    /**
     * Sets the given class as the quota tracking and reallocation implementation class.
     *
     * @param quotaClass is the class which implements IQuota and defines restrictions or priorities.
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setQuotaClass(Class<? extends IQuota> quotaClass) {
        mProperties.put(KEYSPACE_QUOTA_CLASS, quotaClass.getName());
        return this;
    }

    /**
     * Returns the configured quota class or null if not set.
     *
     * @return may be null.
     * @throws ClassNotFoundException is thrown, if the configured class is not found by the classloader.
     */
    public Class<? extends IQuota> getQuotaClass() throws ClassNotFoundException {
        if (mProperties.get(KEYSPACE_QUOTA_CLASS) == null) {
            return null;
        }
        return (Class<? extends IQuota>) Class.forName(mProperties.get(KEYSPACE_QUOTA_CLASS));
    }

    /**
     * Sets the maximum allowed size for quota. The first value set is also remembered as the initial value.
     */
    public KeyspacePropertiesBuilder setQuota(long maxBytes) {
        // Only the first value is recorded as the initial one. Later calls, such as a rescale,
        // change only the current size, so the pool can always rescale from the original request.
        if (!mProperties.containsKey(QUOTA_META_INIT_VALUE)) {
            mProperties.put(QUOTA_META_INIT_VALUE, "" + maxBytes);
        }
        mProperties.put(KEYSPACE_QUOTA_SIZE, "" + maxBytes);
        return this;
    }

    /**
     * Marks this keyspace as readonly.
     *
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setReadonly() {
        mProperties.put(KEYSPACE_READONLY, "true");
        return this;
    }

    /**
     * Sets the quota class to be implemented with LRU
     *
     * @return this builder instance
     * @see KeyspacePropertiesBuilder#setQuotaClass(Class)
     */
    public KeyspacePropertiesBuilder setQuotaClassLRU() {
        return setQuotaClass(QuotaLRU.class);
    }

    /**
     * Sets the quota class to be implemented with LFU
     *
     * @return this builder instance
     * @see KeyspacePropertiesBuilder#setQuotaClass(Class)
     */
    public KeyspacePropertiesBuilder setQuotaClassLFU() {
        return setQuotaClass(QuotaLFU.class);
    }

    /**
     * Returns the current configured maximum allow quota size or MAX_VALUE if not configured
     *
     * @return may be MAX_VALUE if not configured.
     */
    public long getQuota() {
        if (mProperties.containsKey(KEYSPACE_QUOTA_SIZE)) {
            // A stored value that is not a number throws NumberFormatException.
            return Long.parseLong(mProperties.get(KEYSPACE_QUOTA_SIZE));
        }
        return Long.MAX_VALUE;
    }

    /**
     * Returns the initial quota value defined in the configuration
     *
     * @return the initial value to be allowed
     */
    public long getQuotaInitValue() {
        if (mProperties.containsKey(QUOTA_META_INIT_VALUE)) {
            return Long.parseLong(mProperties.get(QUOTA_META_INIT_VALUE));
        }
        return Long.MAX_VALUE;
    }

    /**
     * Return true if there is a quota restriction set.
     *
     * @return true if there is a configured quota.
     */
    public boolean hasQuota() {
        // Whether a quota exists depends only on the quota class, not on whether a size was set.
        return mProperties.containsKey(KEYSPACE_QUOTA_CLASS);
    }

    /**
     * Defines the directory as the directory to save this keyspace to (ignored if class is transient).
     *
     * @param dir is the directory to save this keyspace to
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setStorageDirectory(File dir) {
        mProperties.put(KEYSPACE_FOLDER, dir.getAbsolutePath());
        return this;
    }

    /**
     * Defines the single file to be used as persistent storage (ignored if class is transient).
     *
     * @param singleFile is the single file to save this keyspace to
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setStorageFile(File singleFile) {
        mProperties.put(KEYSPACE_FILE, singleFile.getAbsolutePath());
        return this;
    }

    /**
     * Defines the directory to save quota meta data (e.g. LST)
     *
     * @param dir is the directory to configure
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setQuotaDirectory(File dir) {
        mProperties.put(QUOTA_FOLDER, dir.getAbsolutePath());
        return this;
    }

    /**
     * Defines the id of this keyspace. Must be unique inside the enclosing pool.
     *
     * @param id is the names the keyspace
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setId(String id) {
        mProperties.put(KEYSPACE_ID, id);
        return this;
    }

    /**
     * Returns the configured keyspace id.
     *
     * @return may be null.
     */
    public String getId() {
        return mProperties.get(KEYSPACE_ID);
    }

    /**
     * Defines a general hinting type, e.g. introducing hints to a family of algorithms.
     *
     * @param hint hint which family of algorithm should be used, see ADT_* constants.
     */
    public void setADTHint(byte hint) {
        mProperties.put(KEYSPACE_ADT_HINT, "" + hint);
    }

    /**
     * @return a hint for all hash implementations or ADT_NONE if not defined before.
     * @see de.brilaro.keyvalue.KeyspacePropertiesBuilder#setADTHint
     */
    public byte getADTHint() {
        String v = mProperties.get(KEYSPACE_ADT_HINT);
        if (v == null) {
            return KeyspacePropertiesBuilder.ADT_NONE;
        }
        // The value must fit in a byte, otherwise NumberFormatException is thrown.
        return Byte.parseByte(v);
    }

    /**
     * Returns the current configured directory or null if not yet set.
     *
     * @return may be null
     */
    public File getStorageDirectory() {
        String dir = mProperties.get(KEYSPACE_FOLDER);
        if (dir == null) {
            return null;
        }
        return new File(dir);
    }

    /**
     * Returns the current configured single file or null if not yet set.
     *
     * @return may be null
     */
    public File getStorageFile() {
        String dir = mProperties.get(KEYSPACE_FILE);
        if (dir == null) {
            return null;
        }
        return new File(dir);
    }

    /**
     * Returns the configured quota directory or null if not yet set.
     *
     * @return may be null
     */
    public File getQuotaDirectory() {
        String dir = mProperties.get(QUOTA_FOLDER);
        if (dir == null) {
            return null;
        }
        return new File(dir);
    }

    /**
     * Returns the hash map reflecting all current configuration parameters
     *
     * @return the full properties map
     */
    public Map<String, String> getProperties() {
        // This returns the live map, not a copy.
        return mProperties;
    }

    /**
     * Defines the maximum number of blocks allowed.
     *
     * @param max is the maximum number of blocks for a single allocated key (e.g. if MD5 hash keys are used)
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setBlocksMax(int max) {
        mProperties.put(KEYSPACE_CHUNKS_MAX, "" + max);
        return this;
    }

    /**
     * @return the currently configured maximum allowed number of blocks, e.g. for md5 keys
     * @see #setBlocksMax(int)
     */
    public int getBlocksMax() {
        String max = mProperties.get(KEYSPACE_CHUNKS_MAX);
        if (max == null) {
            return Integer.MAX_VALUE;
        } else {
            return Integer.parseInt(max);
        }
    }

    /**
     * Defines the size of a byte chunk(s) or block(s)
     *
     * @param size is the chunk size defined.
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setBlocksSize(int size) {
        mProperties.put(KEYSPACE_CHUNKS_SIZE, "" + size);
        return this;
    }

    /**
     * @return the currently configured chunks size
     * @see #setBlocksSize(int)
     */
    public int getBlocksSize() {
        String size = mProperties.get(KEYSPACE_CHUNKS_SIZE);
        if (size == null) {
            // The default block size is 4096 when nothing has been set.
            return 4096;
        } else {
            return Integer.parseInt(size);
        }
    }

    /**
     * Defines the number of blocks allocated each time a file needs to be extended during runtime. To less enlarging will
     * fragment the file system, to much enlarging will waste disk space.
     *
     * @param prealloc is the number of prealloctated chunks.
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setBlocksPrealloc(int prealloc) {
        mProperties.put(KEYSPACE_CHUNKS_PREALLOCATE, "" + prealloc);
        return this;
    }

    /**
     * @return the currently configured number of chunks for a growing file.
     * @see #setBlocksPrealloc(int)
     */
    public int getBlocksPrealloc() {
        String prealloc = mProperties.get(KEYSPACE_CHUNKS_PREALLOCATE);
        if (prealloc == null) {
            return 1;
        } else {
            return Integer.parseInt(prealloc);
        }
    }

    /**
     * Defines how to treat committing or flushing operations.
     *
     * @param mode is one of FLUSH_NEVER, FLUSH_IMMEDIATE and FLUSH_DELAYED.
     * @return this builder instance
     */
    public KeyspacePropertiesBuilder setCommitMode(FlushMode mode) {
        mProperties.put(KEYSPACE_COMMIT_MODE, mode.toString());
        return this;
    }

    /**
     * Returns the current configured flush strategy for commit.
     *
     * @return the current flush mode configured for this keyspace
     * @see #setCommitMode(KeyspacePropertiesBuilder.FlushMode)
     */
    public FlushMode getCommitMode() {
        String mode = mProperties.get(KEYSPACE_COMMIT_MODE);
        if (mode == null) {
            return FlushMode.FLUSH_DELAYED;
        } else {
            try {
                // An unknown stored mode falls back to FLUSH_DELAYED instead of failing.
                return FlushMode.valueOf(mode);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return FlushMode.FLUSH_DELAYED;
            }
        }
    }
}
