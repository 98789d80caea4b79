/*
 * Keeps keyed values in a HashMap under a byte budget, tracking their total getSize() and a use
 * count for each entry. updateCache evicts the entries with the lowest count while the total is
 * over budget, then stores the value. getFromCache bumps the count on each hit. The copy flag
 * makes either side work on value.copy() instead of the stored instance.
 */
package de.brilaro.lib.collections;

import de.brilaro.lib.utils.Log;

import java.util.HashMap;

public class MemCache<Key, Value extends MemCache.AllocatedObject> {

	public interface AllocatedObject {
		public int getSize();

		public AllocatedObject copy();

		public void free();
	}

	private class Container {
		public Key key;
		public Value value;
		public int count;
	}

	private int mMaxCache;
	private int mCurrentCacheSize;
	private HashMap<Key, Container> mCache = new HashMap<Key, Container>();
	private String mName;

	public MemCache(String name, int cacheBytes) {
		mMaxCache = cacheBytes;
		mName = name;
	}

	@SuppressWarnings("unchecked")
	public synchronized Value getFromCache(Key key, boolean copy) {
		Value val = null;
		if (key != null) {
			Container c = mCache.get(key);
			if (c != null) {
				c.count++;
				val = (Value) (copy ? c.value.copy() : c.value);
			}
		}
		return val;
	}

	public synchronized void updateCache(Key key, Value value, boolean copy) {
		if (key == null) {
			return;
		}
		if (value == null) {
			return;
		}
		// determine if we have to remove elements
		while (mCurrentCacheSize > mMaxCache) {
			Container toRemove = findLeastUsed();
			if (toRemove == null) {
				break;
			}
			Key removeKey = toRemove.key;
			Container removeEnt = mCache.remove(removeKey);
			if (removeEnt == null) {
				throw new InternalError();
			}
			// Sizes are subtracted using getSize() at removal time, so a cached value's size must
			// not change while it is stored.
			int size = removeEnt.value.getSize();
			mCurrentCacheSize -= size;
			if (Log.isDebug()) {
				Log.d(getClass(), "purge auto " + size + " bytes from " + mName);
			}
		}
		Value toAdd = copy ? (Value) value.copy() : value;
		int size = toAdd.getSize();
		Container c = mCache.get(key);
		if (c == null) {
			c = new Container();
		} else {
			// Replacing a key keeps its container and use count and subtracts only the old value's
			// size.
			mCurrentCacheSize -= c.value.getSize();
		}
		c.key = key;
		c.value = toAdd;
		mCache.put(key, c);
		c.count++;
		mCurrentCacheSize += size;
	}

	public synchronized void purgeFromCache(Key key) {
		Container removeEnt = mCache.remove(key);
		if (removeEnt != null) {
			int size = removeEnt.value.getSize();
			if (Log.isDebug()) {
				Log.d(getClass(), "purge manual " + size + " bytes from " + mName);
			}
			mCurrentCacheSize -= size;
		}
	}

	private Container findLeastUsed() {
		Container least = null;
		for (Container c : mCache.values()) {
			if (least == null) {
				least = c;
			} else {
				// Strict comparison means that among equal counts the first entry met in HashMap
				// iteration order is chosen.
				if (least.count > c.count) {
					least = c;
				}
			}
		}
		return least;
	}
}
