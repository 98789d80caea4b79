/*
 * Wraps a backing List and reports changes to registered ListObserver instances once the backing
 * list has been modified. Add paths call onAdd for inserted items, remove paths call onRemove for
 * removed items, and set reports the old item removed and the new one added. Reads delegate
 * straight to the backing list. Iterators are wrapped so removals and list-iterator edits made
 * through them are reported, and the closure-based remove builds on that wrapper. Equality and
 * hashing depend only on the backing list.
 */
package de.brilaro.lib.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ObservableList<ListType> implements LambdaList<ListType>,
		Serializable, Cloneable {

	public interface ListObserver<ListType> {
		public void onAdd(ListType item);

		public void onRemove(ListType item);
	}

	/**
	 * Being transient, this field is left null by deserialization, so readObject creates a new
	 * one; observers registered before serializing are not restored.
	 */
	protected transient WeakLinkedList<ListObserver<ListType>> mObservers = new WeakLinkedList<ListObserver<ListType>>();
	/**
	 * All reads and writes go to this list; default serialization writes it out, so it must itself
	 * be Serializable at runtime.
	 */
	protected List<ListType> mList;

	public ObservableList(List<ListType> backedList) {
		this.mList = backedList;
	}

	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		mObservers = new WeakLinkedList<ObservableList.ListObserver<ListType>>();
	}

	public void registerObserver(ListObserver<ListType> o) {
		mObservers.add(o);
	}

	public void unregisterObserver(ListObserver<ListType> o) {
		mObservers.remove(o);
	}

	/**
	 * Returns the live backing list; changes made through it are not reported to observers.
	 */
	public List<ListType> getBackedList() {
		return mList;
	}

	@Override
	public boolean add(final ListType object) {
		// Observers are notified after the backing list has changed, so a callback that reads this
		// list already sees the new item.
		boolean b = mList.add(object);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> e) {
				e.onAdd(object);
			}
		});
		return b;
	}

	@Override
	public void add(final int location, final ListType object) {
		mList.add(location, object);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> e) {
				e.onAdd(object);
			}
		});
	}

	@Override
	public boolean addAll(final Collection<? extends ListType> collection) {
		boolean b = mList.addAll(collection);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> e) {
				// Each observer gets one onAdd per element of the argument collection, in that
				// collection's iteration order.
				for (ListType t : collection) {
					e.onAdd(t);
				}
			}
		});
		return b;
	}

	@Override
	public boolean addAll(final int index,
			final Collection<? extends ListType> collection) {
		boolean b = mList.addAll(index, collection);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> e) {
				for (ListType t : collection) {
					e.onAdd(t);
				}
			}
		});
		return b;
	}

	@Override
	public void clear() {
		// The contents are copied first because after clear() there would be nothing left to
		// report; each old element then gets one onRemove.
		final ArrayList<ListType> tmp = new ArrayList<ListType>(mList);
		mList.clear();
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> e) {
				for (ListType t : tmp) {
					e.onRemove(t);
				}
			}
		});
	}

	@Override
	public boolean contains(Object object) {
		return mList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return mList.containsAll(collection);
	}

	@Override
	public ListType get(int location) {
		return mList.get(location);
	}

	@Override
	public int indexOf(Object object) {
		return mList.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return mList.isEmpty();
	}

	@Override
	public Iterator<ListType> iterator() {
		return new ObIterator(mList.iterator());
	}

	@Override
	public int lastIndexOf(Object object) {
		return mList.lastIndexOf(object);
	}

	@Override
	public ListIterator<ListType> listIterator() {
		return new ObListIterator(mList.listIterator());
	}

	@Override
	public ListIterator<ListType> listIterator(int location) {
		return new ObListIterator(mList.listIterator(location));
	}

	@Override
	public ListType remove(int location) {
		final ListType e = mList.remove(location);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> eo) {
				eo.onRemove(e);
			}
		});
		return e;
	}

	@Override
	public boolean remove(final Object object) {
		final boolean b = mList.remove(object);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> e) {
				// The success check sits inside the closure, so when nothing was removed,
				// observers are visited but get no callback.
				if (b) {
					e.onRemove((ListType) object);
				}
			}
		});
		return b;
	}

	@Override
	public boolean removeAll(final Collection<?> collection) {
		// Matching elements are gathered before removal because removeAll only returns a flag; a
		// value present twice in the list is gathered and reported twice.
		final ArrayList<ListType> tmp = new ArrayList<ListType>();
		for (ListType t : mList) {
			if (collection.contains(t)) {
				tmp.add(t);
			}
		}
		boolean b = mList.removeAll(collection);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> e) {
				for (ListType t : tmp) {
					e.onRemove(t);
				}
			}
		});
		return b;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new RuntimeException("retain not supported");
	}

	@Override
	public ListType set(int location, final ListType object) {
		// The replaced element is reported as removed before the new one is reported as added.
		final ListType e = mList.set(location, object);
		mObservers.each(new EachClosure<ListObserver<ListType>>() {

			@Override
			public void onEach(ListObserver<ListType> eo) {
				eo.onRemove(e);
				eo.onAdd(object);
			}
		});
		return e;
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public List<ListType> subList(int start, int end) {
		throw new RuntimeException("sublist not supported");
	}

	@Override
	public Object[] toArray() {
		return mList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return mList.toArray(array);
	}

	@Override
	public void close() {
	}

	private class ObIterator implements Iterator<ListType> {
		private Iterator<ListType> mIt;
		/**
		 * Holds the element last returned by next(), which remove() uses to tell observers what
		 * was removed.
		 */
		private ListType mCurrent;

		public ObIterator(Iterator<ListType> it) {
			mIt = it;
		}

		@Override
		public boolean hasNext() {
			return mIt.hasNext();
		}

		@Override
		public ListType next() {
			mCurrent = mIt.next();
			return mCurrent;
		}

		@Override
		public void remove() {
			mIt.remove();
			// A null element is removed from the backing list but produces no onRemove call.
			if (mCurrent != null) {
				mObservers.each(new EachClosure<ListObserver<ListType>>() {

					@Override
					public void onEach(ListObserver<ListType> e) {
						e.onRemove(mCurrent);
					}
				});
			}
		}
	}

	private class ObListIterator implements ListIterator<ListType> {
		private ListIterator<ListType> mIt;
		private ListType mCurrent;

		public ObListIterator(ListIterator<ListType> it) {
			mIt = it;
		}

		@Override
		public boolean hasNext() {
			return mIt.hasNext();
		}

		@Override
		public ListType next() {
			mCurrent = mIt.next();
			return mCurrent;
		}

		@Override
		public void remove() {
			mIt.remove();
			if (mCurrent != null) {
				mObservers.each(new EachClosure<ListObserver<ListType>>() {

					@Override
					public void onEach(ListObserver<ListType> e) {
						e.onRemove(mCurrent);
					}
				});
			}
		}

		@Override
		public void add(final ListType object) {
			mCurrent = object;
			mIt.add(mCurrent);
			mObservers.each(new EachClosure<ListObserver<ListType>>() {

				@Override
				public void onEach(ListObserver<ListType> e) {
					e.onAdd(mCurrent);
				}
			});
		}

		@Override
		public boolean hasPrevious() {
			return mIt.hasPrevious();
		}

		@Override
		public int nextIndex() {
			return mIt.nextIndex();
		}

		@Override
		public ListType previous() {
			mCurrent = mIt.previous();
			return mCurrent;
		}

		@Override
		public int previousIndex() {
			return mIt.previousIndex();
		}

		@Override
		public void set(ListType object) {
			// The old element is taken from mCurrent, the item last returned by next() or
			// previous(), and is reported removed before the replacement is reported added.
			final ListType old = mCurrent;
			mCurrent = object;
			mIt.set(mCurrent);
			mObservers.each(new EachClosure<ListObserver<ListType>>() {

				@Override
				public void onEach(ListObserver<ListType> e) {
					e.onRemove(old);
					e.onAdd(mCurrent);
				}
			});
		}
	}

	@Override
	public void each(EachClosure<ListType> eachClosure) {
		// As in the other closure walks, the size is read once, so the closure must not change the
		// list's length.
		for (int i = 0, s = mList.size(); i < s; i++) {
			eachClosure.onEach(get(i));
		}
	}

	@Override
	public ListType find(EachResultClosure<ListType, Boolean> eachClosure) {
		for (int i = 0, s = size(); i < s; i++) {
			if (eachClosure.onEach(get(i))) {
				return get(i);
			}
		}
		return null;
	}

	@Override
	public LambdaList<ListType> collect(
			EachResultClosure<ListType, Boolean> eachClosure) {
		LambdaArrayList<ListType> res = new LambdaArrayList<ListType>();
		for (int i = 0, s = size(); i < s; i++) {
			if (eachClosure.onEach(get(i))) {
				res.add(get(i));
			}
		}
		return res;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the backing list takes part; for an empty ArrayList, whose hashCode is 1, the
		// result is 31 * 1 + 1 = 32.
		result = prime * result + ((mList == null) ? 0 : mList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Two wrappers are equal when their classes match and their backing lists are equal;
		// observers are ignored.
		if (getClass() != obj.getClass())
			return false;
		ObservableList other = (ObservableList) obj;
		if (mList == null) {
			if (other.mList != null)
				return false;
		} else if (!mList.equals(other.mList))
			return false;
		return true;
	}

	@Override
	public ObservableList<ListType> clone() {
		// The clone wraps the same backing list instance rather than a copy, and starts with a new
		// observer list that has nobody registered.
		ObservableList res = new ObservableList(mList);
		return res;
	}

	@Override
	public int remove(EachResultClosure<ListType, Boolean> eachClosure) {
		int i = 0;
		// this.iterator() returns an ObIterator, so each element removed here is reported through
		// onRemove unless it is null.
		for (Iterator<ListType> it = this.iterator(); it.hasNext();) {
			ListType e = it.next();
			if (eachClosure.onEach(e)) {
				it.remove();
				i++;
			}
		}
		return i;
	}

}
