/*
 * Holds list elements through weak references, so the list never keeps an element alive by itself.
 * Each method wraps or unwraps the WeakReference entries of one backing LinkedList, so get,
 * iterator and remove(int) can return null for an element that was already collected.
 * remove(Object), defragment and the closure methods drop cleared entries while they walk, so
 * calling them also shrinks the list. size and isEmpty count entries whose referents may already
 * be gone.
 */
package de.brilaro.lib.collections;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

// TODO use weakrefs in a different way addAll(...) might fill the underlying list 
// with garbage which would create an automatic growth even if the gc would remove old 
// items
public class WeakLinkedList<E> implements List<E>, LambdaList<E> {

	/**
	 * Every entry is a WeakReference; cleared entries stay here until a purging method walks past
	 * them.
	 */
	private LinkedList<WeakReference<E>> mList;

	public WeakLinkedList() {
		mList = new LinkedList<WeakReference<E>>();
	}

	@Override
	public boolean add(E object) {
		return mList.add(new WeakReference<E>(object));
	}

	@Override
	public void add(int location, E object) {
		mList.add(location, new WeakReference<E>(object));
	}

	/**
	 * Appends one weak entry per element in iteration order and reports true even for an empty
	 * collection.
	 */
	@Override
	public boolean addAll(Collection<? extends E> arg0) {
		for (E e : arg0)
			mList.add(new WeakReference<E>(e));
		return true;
	}

	@Override
	public boolean addAll(int arg0, Collection<? extends E> arg1) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public void clear() {
		mList.clear();
	}

	@Override
	public boolean contains(Object object) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public boolean containsAll(Collection<?> arg0) {
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * The index counts cleared entries as well, so the result is null when that element was
	 * collected.
	 */
	@Override
	public E get(int location) {
		return mList.get(location).get();
	}

	@Override
	public int indexOf(Object object) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public boolean isEmpty() {
		return mList.isEmpty();
	}

	/**
	 * next yields null for a collected element instead of skipping it, and remove deletes the
	 * current backing entry.
	 */
	@Override
	public Iterator<E> iterator() {
		final Iterator<WeakReference<E>> it = mList.iterator();
		Iterator<E> e = new Iterator<E>() {

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public E next() {
				WeakReference<E> e = it.next();
				return e.get();
			}

			@Override
			public void remove() {
				it.remove();

			}

		};
		return e;
	}

	@Override
	public int lastIndexOf(Object object) {
		return 0;
	}

	@Override
	public ListIterator<E> listIterator() {
		final ListIterator<WeakReference<E>> it = mList.listIterator();
		ListIterator<E> e = new ListIterator<E>() {

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public E next() {
				WeakReference<E> e = it.next();
				return e.get();
			}

			@Override
			public void remove() {
				it.remove();

			}

			@Override
			public void add(E object) {
				throw new RuntimeException("not implemented yet");
			}

			@Override
			public boolean hasPrevious() {
				throw new RuntimeException("not implemented yet");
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
			public void set(E object) {
				throw new RuntimeException("not implemented yet");
			}

		};
		return e;
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Returns the referent of the removed entry, which is null if it was already collected.
	 */
	@Override
	public E remove(int location) {
		return mList.remove(location).get();
	}

	/**
	 * Compares by identity (==), not equals, removes every matching entry rather than only the
	 * first, and purges cleared entries on the way. Example: entries [a, cleared, a] with a passed
	 * in return true and leave the list empty.
	 */
	@Override
	public boolean remove(Object object) {
		boolean found = false;
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> we = it.next();
			E e = we.get();
			if (e == null) {
				it.remove();
				continue;
			}

			if (e == object) {
				found = true;
				it.remove();
			}
		}
		return found;
	}

	@Override
	public boolean removeAll(Collection<?> arg0) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public boolean retainAll(Collection<?> arg0) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public E set(int location, E object) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public List<E> subList(int start, int end) {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public Object[] toArray() {
		throw new RuntimeException("not implemented yet");
	}

	@Override
	public <T> T[] toArray(T[] array) {
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Drops only cleared entries; live elements keep their order.
	 */
	public void defragment() {
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> e = it.next();
			if (e.get() == null)
				it.remove();
		}
	}

	@Override
	public void each(EachClosure<E> closure) {
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> wItem = it.next();
			E item = wItem.get();
			if (item == null) {
				it.remove();
				continue;
			}
			closure.onEach(item);
		}

	}

	/**
	 * Returns the first live element the closure accepts, or null; entries after the match are
	 * neither checked nor purged.
	 */
	@Override
	public E find(EachResultClosure<E, Boolean> closure) {
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> wItem = it.next();
			E item = wItem.get();
			if (item == null) {
				it.remove();
				continue;
			}
			if (closure.onEach(item)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The returned LambdaArrayList holds strong references, so accepted elements stay reachable as
	 * long as the result does.
	 */
	@Override
	public LambdaList<E> collect(EachResultClosure<E, Boolean> closure) {
		LambdaArrayList<E> res = new LambdaArrayList<>();
		Iterator<WeakReference<E>> it = mList.iterator();
		while (it.hasNext()) {
			WeakReference<E> wItem = it.next();
			E item = wItem.get();
			if (item == null) {
				it.remove();
				continue;
			}
			if (closure.onEach(item)) {
				res.add(item);
			}
		}
		return res;
	}

	@Override
	public void close() {
		// nothing to close
	}

	/**
	 * Goes through iterator(), where a collected element shows up as null and is removed without
	 * being counted; the result counts only entries the closure accepted.
	 */
	@Override
	public int remove(EachResultClosure<E, Boolean> closure) {
		int i = 0;
		Iterator<E> it = iterator();
		while (it.hasNext()) {
			E e = it.next();
			if (e == null) {
				it.remove();
				continue;
			}
			if (closure.onEach(e)) {
				it.remove();
				i++;
			}
		}
		return i;
	}

}
