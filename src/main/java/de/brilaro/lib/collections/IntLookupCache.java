/*
 * Caches values by int key in a SparseArray and evicts the earliest-inserted key once more than
 * max keys are queued.
 */
package de.brilaro.lib.collections;

import android.util.SparseArray;

import java.util.LinkedList;

public class IntLookupCache<E> {
    private SparseArray<E> mCache = new SparseArray<E>();
    private LinkedList<Integer> mCacheQueue = new LinkedList<Integer>();
    private int mMaxCacheEntries;

    public IntLookupCache(int max) {
        mMaxCacheEntries = max;
    }

    public E get(int key) {
        return mCache.get(key);
    }

    public boolean containsKey(int key) {
        return mCache.get(key) != null;
    }

    public void put(int key, E value) {
        mCache.put(key, value);
        mCacheQueue.addLast(key);
        // Example with max 2: putting keys 1, 2 and 3 leaves the queue at size 3, so key 1 is
        // removed and 2 and 3 remain.
        if (mCacheQueue.size() > mMaxCacheEntries) {
            int k = mCacheQueue.removeFirst();
            mCache.remove(k);
        }
    }

    public void clear() {
        mCache.clear();
        mCacheQueue.clear();
    }
}
