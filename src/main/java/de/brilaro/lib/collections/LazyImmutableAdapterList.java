/*
 * Exposes a ListAdapter as a read-only List whose elements are fetched on first access and then
 * kept in an array. The size is taken from getCount() once in the constructor and never changes,
 * and the cache array is sized to match. Get, both iterators and toArray all read through the
 * synchronized get, so concurrent callers share one cache. Mutating methods throw, and clearCache
 * empties the cache so that later reads go back to the adapter.
 */
package de.brilaro.lib.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Needs an ListAdapter as backend and will maintian a cache. It is
 * Thread-Safe.<br>
 * Changes to the list wont be reflected to the backend list if any.<br>
 * 
 * @param <E>
 */
public class LazyImmutableAdapterList<E> implements CloseableList<E> {
	private ListAdapter<E> mAdapter;
	/**
	 * Fixed at construction, so later changes in the adapter's count are not seen; an index at or
	 * past this value fails on the cache array before the adapter is asked.
	 */
	private final int mSize;
	/**
	 * A null slot means the element has not been loaded yet.
	 */
	private Object mCache[];

	public LazyImmutableAdapterList(ListAdapter<E> adapter) {
		if (adapter == null) {
			throw new IllegalArgumentException();
		}
		mAdapter = adapter;
		mSize = mAdapter.getCount();
		mCache = new Object[mSize];
	}

	@Override
	public boolean add(E object) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public void add(int location, E object) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public void clear() {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public boolean contains(Object object) {
		// TODO we could implement this.. brute force
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		// TODO implementable
		return false;
	}

	@Override
	public synchronized E get(int location) {
		Object o = mCache[location];
		// An adapter that returns null for an index is asked again on every get, because null is
		// also the not-loaded marker.
		if (o == null) {
			o = mAdapter.get(location);
			mCache[location] = o;
		}
		// Unchecked cast; slots only ever hold values returned by the adapter, which are of type
		// E.
		return (E) o;
	}

	@Override
	public int indexOf(Object object) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			private int mIdx = 0;

			@Override
			public boolean hasNext() {
				// Each iterator keeps its own cursor; calling next() past the end reaches get with
				// an index equal to the size, which fails on the cache array bounds.
				return mIdx < mSize;
			}

			@Override
			public E next() {
				return get(mIdx++);
			}

			@Override
			public void remove() {
				throw new RuntimeException("list is immutable");
			}
		};
	}

	@Override
	public int lastIndexOf(Object object) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public ListIterator<E> listIterator() {
		return new ListIterator<E>() {
			private int mIdx = 0;

			@Override
			public void add(E object) {
				throw new RuntimeException("list is immutable");
			}

			@Override
			public boolean hasNext() {
				return mIdx < mSize;
			}

			@Override
			public boolean hasPrevious() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public E next() {
				return get(mIdx++);
			}

			@Override
			public int nextIndex() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public E previous() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public int previousIndex() {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public void remove() {
				throw new RuntimeException("list is immutable");
			}

			@Override
			public void set(E object) {
				throw new RuntimeException("list is immutable");
			}
		};
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public E remove(int location) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public boolean remove(Object object) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public E set(int location, E object) {
		throw new RuntimeException("list is immutable");
	}

	@Override
	public int size() {
		return mSize;
	}

	@Override
	public List<E> subList(int start, int end) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public Object[] toArray() {
		Object r[] = new Object[mSize];
		for (int i = 0; i < mSize; i++) {
			r[i] = get(i);
		}
		return r;
	}

	@Override
	public <T> T[] toArray(T[] array) {
		// A shorter array is replaced by a copy of length mSize with the same component type,
		// while an array that is long enough is filled in place and returned.
		if (array.length < mSize) {
			array = Arrays.copyOf(array, mSize);
		}
		for (int i = 0; i < mSize; i++) {
			array[i] = (T) get(i);
		}
		return array;
	}

	public void clearCache() {
		// Only the cache is reset; the size stays the same, and the next get for each index calls
		// the adapter again.
		Arrays.fill(mCache, null);
	}

	@Override
	public void close() {
	}

}
