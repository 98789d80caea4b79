/*
 * Bounded key-to-value map evicting in insertion order: a queue records each put, and past the
 * limit the oldest queued key leaves the map.
 */
package de.brilaro.lib.io.nfs;

import java.util.HashMap;
import java.util.LinkedList;

public class KeyLookupCache<E> {
    private HashMap<Key, E>  mCache = new HashMap<Key, E>();
    private LinkedList<Key> mCacheQueue = new LinkedList<Key>();
    private int           mMaxCacheEntries;

    public KeyLookupCache(int maxCacheEntries) {
        this.mMaxCacheEntries = maxCacheEntries;
    }

    public E get(Key id) {
        return this.mCache.get(id);
    }

    public boolean containsKey(Key id) {
        return this.mCache.containsKey(id);
    }

    /**
     * With a limit of 2, putting a, b, c queues a, b, c, so a is dropped; get never reorders.
     */
    public void put(Key id, E value) {
        this.mCache.put(id, value);
        this.mCacheQueue.addLast(id);
        if (this.mCacheQueue.size() > this.mMaxCacheEntries) {
            Key removeLast = this.mCacheQueue.removeFirst();
            this.mCache.remove(removeLast);
        }
    }

    public void clear() {
        this.mCache.clear();
        this.mCacheQueue.clear();
    }
}
