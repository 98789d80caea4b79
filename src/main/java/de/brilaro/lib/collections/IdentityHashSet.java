/*
 * Implements a Set by storing each element as a key of an IdentityHashMap, so membership is
 * decided by reference equality (==) rather than by equals() and hashCode(). The map values are
 * always null, and only the key set matters. Iteration, toArray, size, isEmpty and clear all
 * delegate to that map or its key set.
 */
package de.brilaro.lib.collections;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * wrapper around Identity Hashmap
 * 
 * @param <K>
 */
public class IdentityHashSet<K> implements Set<K> {
	private IdentityHashMap<K, K> mMap = new IdentityHashMap<K, K>();

	@Override
	public boolean add(K object) {
		// Checking before put gives the Set contract result: add returns true only when this exact
		// reference was not already present, so a second add of the same object returns false.
		boolean contains = mMap.containsKey(object);
		mMap.put(object, null);
		return !contains;
	}

	@Override
	public boolean addAll(Collection<? extends K> collection) {
		boolean changed = false;
		for (K k : collection) {
			changed |= add(k);
		}
		return changed;
	}

	@Override
	public boolean contains(Object object) {
		return mMap.containsKey(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		throw new RuntimeException("todo implement");
	}

	@Override
	public Iterator<K> iterator() {
		return mMap.keySet().iterator();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new RuntimeException("todo implement");
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new RuntimeException("todo implement");
	}

	@Override
	public Object[] toArray() {
		return mMap.keySet().toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return mMap.keySet().toArray(array);
	}

	@Override
	public void clear() {
		mMap.clear();
	}

	@Override
	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	@Override
	public boolean remove(Object object) {
		boolean contains = mMap.containsKey(object);
		mMap.remove(object);
		return contains;
	}

	@Override
	public int size() {
		return mMap.size();
	}
}
