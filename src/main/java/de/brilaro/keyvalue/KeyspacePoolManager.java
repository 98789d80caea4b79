package de.brilaro.keyvalue;


import de.brilaro.core.collections.Collections;
import de.brilaro.core.collections.Maps;
import de.brilaro.core.io.FileDataInputStream;
import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A KeyspacePoolManager stores a list of keyspace configurations to load and make them available inside this pool.
 */
public class KeyspacePoolManager {
    /**
     * enables debug mode
     */
    private static final boolean DEBUG = true;
    /**
     * The unique pool name.
     */
    private String mName;
    /**
     * The folder where to store this manifest.
     */
    private File mFolder;
    /**
     * The maximum allowed size for all keyspaces. if adding some configuration will exceed this value, we will redistribute the quotas.
     */
    private long mTotalAllowedQuota;
    /**
     * The current single keyspace configurations.
     */
    private List<Map<String, String>> mKeyspaces = new ArrayList<>();

    /**
     * Creates a new pool manager.
     *
     * @param folder     is the folder to read and store the manifest from.
     * @param name       is the name of the manifest. This name is also an identifier for notifications.
     * @param totalQuota is the number of bytes to allow for all bound keyspaces in sum. Use Long.MAX_VALUE as no restriction.
     */
    public KeyspacePoolManager(File folder, String name, long totalQuota) {
        mTotalAllowedQuota = totalQuota;
        mFolder = folder;
        mName = name;
    }

    /**
     * Creates a new pool manage without any quota restrictions (Long.MAX_VALUE)
     *
     * @param folder is the folder to read and store the manifest from.
     * @param name   is the name of the manager (e.g. keyspace folder name)
     */
    public KeyspacePoolManager(File folder, String name) {
        this(folder, name, Long.MAX_VALUE);
    }

    /**
     * Set the maximum quota over all bound keyspaces
     *
     * @param max is the number of bytes to be allowed in sum for this pool
     */
    public void setTotalAllowedQuota(long max) {
        mTotalAllowedQuota = max;
        redistributeQuota();
    }

    /**
     * Creates a new builder object for easy configuration.
     *
     * @return a configuration wizard
     */
    public KeyspacePropertiesBuilder createBuilder() {
        return new KeyspacePropertiesBuilder();
    }

    /**
     * Distributes the maximum allowed quota between all keyspaces by scaling it to their proportion. If there is no quota
     * at all (e.g. an empty folder), nothing will happen.
     */
    public void redistributeQuota() {
        // The sum counts every quota-bearing keyspace at its initial value, so repeated calls
        // rescale from the same base instead of shrinking an already shrunk quota again.
        long totalQuota = calulateUsedSpace(true);

        // When the initial quotas fit within the allowed total, nothing is rescaled and the
        // current quotas are restored to their initial values.
        if (totalQuota > mTotalAllowedQuota) {
            // readjust quota
            float proportion = (float) (totalQuota * 100) / mTotalAllowedQuota;

            // The pool settings entry is left out here because getKeyspaces() filters it.
            for (int i = 0; i < getKeyspaces().size(); ++i) {
                // The builder wraps the stored map itself, so setQuota below changes the manifest
                // entry in place.
                KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(getKeyspaces().get(i));
                if (builder.hasQuota()) {
                    long quota;
                    // An entry without an initial value counts as the whole pool quota, which
                    // matches how calulateUsedSpace summed it.
                    if (builder.getQuotaInitValue() == Long.MAX_VALUE) {
                        quota = mTotalAllowedQuota;
                    } else {
                        quota = builder.getQuotaInitValue();
                    }
                    // Example: allowed 1000, sum 4000, so the proportion is 400. A keyspace that
                    // started at 2000 gets 2000 / 400 * 100 = 500.
                    builder.setQuota((long) (quota / proportion * 100));
                }
            }
        } else {
            for (Map<String, String> ks : getKeyspaces()) {
                KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(ks);
                if (builder.hasQuota() && builder.getQuota() != builder.getQuotaInitValue()) {
                    builder.setQuota(builder.getQuotaInitValue());
                }
            }
        }
        // The manifest is saved even when no quota was changed. A write failure is only printed,
        // so callers never see it.
        try {
            save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calculates the sum of quota limits for all keyspaces. Note that this
     * space may exceed the maximum allowed quota size.
     *
     * @param fromInitValue if true, the initial configured value will be used, otherwise the current available quota.
     * @return the sum of quota sizes in use
     */
    public long calulateUsedSpace(boolean fromInitValue) {
        long max = 0;
        // Only entries that have a quota class count; entries that only carry a size value are
        // ignored.
        for (int i = 0; i < getKeyspaces().size(); ++i) {
            KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(getKeyspaces().get(i));
            if (builder.hasQuota()) {
                if (fromInitValue) {
                    // With the default Long.MAX_VALUE total, an unset value adds Long.MAX_VALUE
                    // and the sum can overflow to a negative number.
                    max += builder.getQuotaInitValue() == Long.MAX_VALUE ? mTotalAllowedQuota : builder.getQuotaInitValue();
                } else {
                    max += builder.getQuota() == Long.MAX_VALUE ? mTotalAllowedQuota : builder.getQuota();
                }
            }
        }
        return max;
    }

    /**
     * Returns the number of allowed quota space for all bound keyspaces.
     */
    public long getTotalAllowedQuotaSpace() {
        return mTotalAllowedQuota;
    }

    /**
     * Loads the whole manifest from the file system to memory.
     *
     * @throws IOException is thrown if the manifest is corrupted or not readable.
     */
    public synchronized void load() throws IOException {
        load(true);
    }

    /**
     * Loads the manifest and optionally will delete it on error.
     *
     * @param deleteOnError if true, the file will be deleted if any error occurred when reading the file.
     * @throws IOException is thrown if the manifest is corrupted or not readable and parameter is false.
     */
    public synchronized void load(boolean deleteOnError) throws IOException {
        File manifest = new File(mFolder, mName);
        // A missing manifest is the normal first-run state: the pool starts empty and no error is
        // raised.
        if (!manifest.exists()) {
            mKeyspaces = new ArrayList<>();
            return;
        }

        try {
            mKeyspaces = load(manifest);
        } catch (Exception e) {
            // Any exception while reading counts as corruption, not just an IOException.
            if (!deleteOnError) {
                throw new IOException("cannot load " + manifest, e);
            } else {
                e.printStackTrace();
                // Deleting the manifest drops every stored configuration; the next save writes
                // only the in-memory list.
                manifest.delete();
                mKeyspaces = new ArrayList<>();
                return;
            }
        }
    }

    private ArrayList<IKeyspaceConfigurationObserver> mObservers = new ArrayList<>(3);

    /**
     * Registers an observer which will be notified about all changes in state or content of the manifest.
     *
     * @param observer is the observer to notify.
     */
    public void registerObserver(IKeyspaceConfigurationObserver observer) {
        // Removing first keeps an observer from being registered twice, so it is notified at most
        // once per change.
        unregisterObserver(observer);
        mObservers.add(observer);
    }

    /**
     * Unregisters a previously registered observer.
     *
     * @param observer is the observer registered
     */
    public void unregisterObserver(IKeyspaceConfigurationObserver observer) {
        mObservers.remove(observer);
    }

    private void notifyUpdate(Map<String, String> old, Map<String, String> news) {
        for (int i = 0; i < mObservers.size(); ++i) {
            mObservers.get(i).onKeyspaceConfigurationChanged(this, old, news);
        }
    }

    private void notifyRemove(Map<String, String> old) {
        for (int i = 0; i < mObservers.size(); ++i) {
            mObservers.get(i).onKeyspaceConfigurationRemoved(this, old);
        }
    }

    private void notifyAdd(Map<String, String> news) {
        for (int i = 0; i < mObservers.size(); ++i) {
            mObservers.get(i).onKeyspaceConfigurationAdded(this, news);
        }
    }

    /**
     * This is a well defined id to persist pool specific settings.
     */
    public static final String POOL_SETTINGS = "POOL_SETTINGS";

    /**
     * This is a well defined and internal key id to persist the default keyspace folder.
     */
    public static final String DEFAULT_KEYSPACE_FOLDER = "DEFAULT_KEYSPACE_FOLDER";

    /**
     * If used, this special POOL_SETTINGS entry ensures that no scrubbing facility will be invoked to increase space.
     */
    public static final String KEYSPACE_DEBUG_DISALLOW_SCRUB = "KEYSPACE_DEBUG_DISALLOW_SCRUB";

    /**
     * Saves the manifest to the file system.
     *
     * @throws IOException is thrown if the manifest is not writeable.
     */
    public synchronized void save() throws IOException {
        // The data goes to a temporary file first. The real manifest is only replaced after the
        // write has completed.
        File manifestTemp = new File(mFolder, mName + ".tmp");
        try {
            save(mKeyspaces, manifestTemp);
            File ffm = new File(mFolder, mName);
            // The old manifest is deleted before the rename. If the rename fails, the manifest
            // is written directly instead.
            UtilFile.delete(ffm);
            if (!manifestTemp.renameTo(ffm)) {
                save(mKeyspaces, ffm);
            }
        } finally {
            // This cleanup only removes the temporary file when the rename did not consume it.
            UtilFile.delete(manifestTemp);
        }
    }

    /**
     * Returns the name or identifier of this pool
     */
    public String getPoolName() {
        return mName;
    }

    /**
     * Returns a list of builders of all currently registered keyspaces of current manifest.
     *
     * @return a list containing builder configurations.
     */
    public synchronized List<Map<String, String>> getKeyspaces() {
        // The returned list is a new list, but it holds the same map objects, so changing an entry
        // changes the manifest.
        ArrayList<Map<String, String>> list = new ArrayList<>(mKeyspaces.size());
        for (Map<String, String> ks : mKeyspaces) {
            // The pool settings entry is marked by its POOL_SETTINGS key and is never reported as
            // a keyspace.
            if (!ks.containsKey(POOL_SETTINGS)) {
                list.add(ks);
            }
        }
        return list;
    }

    /**
     * Returns a list of all currently registered keyspace ids of current manifest.
     *
     * @return a list containing string instances standing for the id's.
     */
    public synchronized List<String> getKeyspaceIds() {
        ArrayList<String> list = new ArrayList<>(mKeyspaces.size());

        for (Map<String, String> ks : mKeyspaces) {
            if (!ks.containsKey(POOL_SETTINGS)) {
                list.add(ks.get(KeyspacePropertiesBuilder.KEYSPACE_ID));
            }
        }
        return list;
    }

    /**
     * Reads the builder of the given id or null if this id is not contained in current manifest.
     *
     * @param id is the id to lookup.
     * @return a builder instance or null.
     */
    public synchronized Map<String, String> getKeyspace(String id) {
        for (int i = 0; i < mKeyspaces.size(); ++i) {
            // The settings entry is also searched here, so getKeyspace(POOL_SETTINGS) finds it.
            // Every stored entry must have an id.
            if (mKeyspaces.get(i).get(KeyspacePropertiesBuilder.KEYSPACE_ID).equals(id)) {
                return mKeyspaces.get(i);
            }
        }
        return null;
    }

    /**
     * Returns true if and only if the given id is configured in the current manifest.
     *
     * @param id is the id to find.
     * @return true if configured otherwise false.
     */
    public boolean exists(String id) {
        return getKeyspace(id) != null;
    }

    /**
     * Persists the builder to the manifest, without saving it. Use save instead.
     *
     * @param config contains the confgiruation and must have an id by using the mandatory KEYSPACE_ID property.
     */
    public void addKeyspace(Map<String, String> config) {
        // Observers are notified outside the lock held by internalAdd.
        internalAdd(config);
        notifyAdd(config);
    }

    private synchronized void internalAdd(Map<String, String> config) {
        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }
        String id = config.get(KeyspacePropertiesBuilder.KEYSPACE_ID);
        if (id == null) {
            throw new IllegalArgumentException("keyspace id is missing " + KeyspacePropertiesBuilder.KEYSPACE_ID);
        }

        // Ids must be unique across all entries, including the pool settings entry.
        for (int i = 0; i < mKeyspaces.size(); ++i) {
            String sid = mKeyspaces.get(i).get(KeyspacePropertiesBuilder.KEYSPACE_ID);
            if (sid.equals(id)) {
                throw new IllegalArgumentException("another keyspace with the same id is already defined: " + sid);
            }
        }

        mKeyspaces.add(config);
    }

    /**
     * Persists the builder to the manifest, without saving it.
     *
     * @param b is the builder to persist.
     */
    public void addKeyspace(KeyspacePropertiesBuilder b) {
        addKeyspace(b.getProperties());
    }

    /**
     * Removes the keyspace with the given id from the in memory manifest.
     *
     * @param id is the id to lookup
     */
    public Map<String, String> removeKeyspace(String id) {
        Map<String, String> old = internalRemove(id);
        if (old != null) {
            notifyRemove(old);
        }
        return old;
    }

    private synchronized Map<String, String> internalRemove(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        for (int i = 0; i < mKeyspaces.size(); ++i) {
            if (mKeyspaces.get(i).get(KeyspacePropertiesBuilder.KEYSPACE_ID).equals(id)) {
                // Ids are unique, so at most one entry matches and the first match is removed.
                return mKeyspaces.remove(i);
            }
        }
        return null;
    }

    /**
     * Updates the in memory manifest and persists it to the file system, if configuration for given id is different from
     * configured builder.
     *
     * @param config contains the configuration and must have an id by using the mandatory KEYSPACE_ID property.
     * @return true if something was changed otherwise false.
     * @throws IOException is thrown if the manifest is corrupted or not writeable.
     */
    public boolean updateKeyspace(Map<String, String> config) throws IOException {

        // The quota is redistributed and saved before the update. Quotas are recomputed again
        // once the config below is stored.
        redistributeQuota();

        String id = config.get(KeyspacePropertiesBuilder.KEYSPACE_ID);
        if (exists(id)) {
            // An unchanged configuration does not write to disk and does not notify observers.
            if (Collections.valuesEquals(config, getKeyspace(id))) {
                return false;
            } else {
                // Removing and re-adding moves the entry to the end of the list.
                Map<String, String> old = internalRemove(id);
                internalAdd(config);
                notifyUpdate(old, config);
                redistributeQuota();
                save();
                return true;

            }
        } else {
            addKeyspace(config);
            redistributeQuota();
            save();
            return true;
        }

    }

    /**
     * Updates the in memory manifest and persists it to the file system.
     *
     * @param builder is the builder to persist.
     * @throws IOException is thrown if the manifest is corrupted or not writeable.
     */
    public void updateKeyspace(KeyspacePropertiesBuilder builder) throws IOException {
        updateKeyspace(builder.getProperties());
    }

    /**
     * Tries to return the pool specific settings.
     *
     * @return may be null or a map of all settings registered.
     */
    public Map<String, String> getSettings() {
        return getKeyspace(POOL_SETTINGS);
    }

    /**
     * Updates the pool specific settings to the given map.
     */
    public synchronized void updateSettings(Map<String, String> configuration) throws IOException {
        // These markers are written into the caller's map. The copy that gets stored is separate
        // from it, so later changes to the caller's map do not reach the manifest.
        configuration.put(POOL_SETTINGS, "");
        configuration.put(KeyspacePropertiesBuilder.KEYSPACE_ID, POOL_SETTINGS);
        updateKeyspace(new HashMap<String, String>(configuration));
    }

    /**
     * Removes all currently registered keyspaces. You still must call save()
     *
     * @return a collection of all removed configurations
     */
    public synchronized List<Map<String, String>> clear() {
        ArrayList<Map<String, String>> old = new ArrayList<>();

        // Iterating over ids keeps the pool settings entry. Each removal notifies observers.
        for (String id : getKeyspaceIds()) {
            old.add(removeKeyspace(id));
        }
        return old;
    }

    /**
     * Persists a given manifest to the given file.
     *
     * @param config is the delivered list of configurations to persist.
     * @param file   is the file to overwrite with the given configuration.
     * @throws IOException is thrown if that file is not writeable.
     */
    public static void save(List<Map<String, String>> config, File file) throws IOException {
        devLog(KeyspacePoolManager.class, "save to " + file);

        FileDataOutputStream fout = new FileDataOutputStream(file);
        try {
            Maps.write(config, fout);
        } finally {
            // The stream is synced and closed even if writing fails, so a partial file is flushed
            // before the caller's finally deletes it.
            fout.sync();
            fout.close();
        }


    }

    /**
     * Reads a manifest from a file.
     *
     * @param manifest is the file containing a serialized manifest (see save)
     * @return a list of all builders configured in the manifest.
     * @throws IOException is thrown if the given file is corrupted or not readable.
     * @see #save(List, File)
     */
    public static List<Map<String, String>> load(File manifest) throws IOException {
        devLog(KeyspacePoolManager.class, "load from " + manifest);


        FileDataInputStream fin = new FileDataInputStream(manifest);

        try {
            return Maps.read(fin);
        } finally {
            fin.close();
        }

    }

    /**
     * Logs a message to output if DEBUG flag is true.
     *
     * @param clazz is the name of the clazz
     * @param msg   is the message to log
     */
    private static void devLog(Class<?> clazz, String msg) {
        if (!DEBUG) {
            return;
        }
        System.out.println(clazz.getName() + ": " + msg);
    }

    /**
     * Scrubbing is disabled only when the settings entry exists and contains the key; its value is
     * ignored.
     */
    public boolean disAllowScrubbing() {
        Map<String, String> settings = getSettings();
        return settings != null && settings.containsKey(KEYSPACE_DEBUG_DISALLOW_SCRUB);
    }
}
