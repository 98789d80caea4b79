/*
 * Presents a ListAdapter as a read-only List whose size is fixed by a single getCount call in the
 * constructor. get asks the adapter for an index only the first time, caches the result and counts
 * fetched slots. The fetch that fills the last slot closes the list and, with it, the adapter.
 * Both iterators and both toArray methods go through get, so a full pass closes the adapter too.
 * Mutators throw a RuntimeException.
 */
package de.brilaro.core.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Wraps a cursor like adapter and provides a List interface. Immutable, e.g. no changes at all are allowed. Elements
 * are fetched lazily from the adapter and cached; as soon as every element has been fetched, the list closes itself
 * and thereby the adapter.
 * 
 * @param <E>
 */
public class LazyImmutableAdapterList<E> implements CloseableList<E>
{
   private ListAdapter<E> mAdapter;
   private final int      mSize;
   /**
    * One slot per index, sized at construction; null means the index has not been fetched.
    */
   private Object[]       mCache;
   /**
    * Counts the slots fetched since construction or the last clearCache; reaching mSize triggers
    * close.
    */
   private int            mPopulated;
   private boolean        mEarlyClose = true, mClosed;
   private static final Object NULL_VALUE = new Object();
   
   
   public LazyImmutableAdapterList(ListAdapter<E> adapter) {
      mAdapter = adapter;
      if (mAdapter == null) {
         throw new IllegalArgumentException();
      }
      // getCount is called only here, so rows the adapter gains or loses later are not reflected
      // in size.
      mSize = mAdapter.getCount();
      mCache = new Object[mSize];
   }
   
   
   @Override
   public boolean add(E object) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public void add(int index, E object) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public boolean addAll(Collection<? extends E> arg0) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public boolean addAll(int index, Collection<? extends E> arg1) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public void clear() {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public boolean contains(Object object) {
      return false;
   }
   
   
   @Override
   public boolean containsAll(Collection<?> arg0) {
      return false;
   }
   
   
   @SuppressWarnings( "unchecked" )
   @Override
   public synchronized E get(int index) {
      // Synchronized so the check, fetch, cache write and count stay consistent across threads,
      // and each slot is fetched at most once between clearCache calls. An index outside [0,
      // mSize) throws ArrayIndexOutOfBoundsException here, before the adapter is asked.
      Object value = mCache[index];
      // A null from the adapter is cached as a marker, so each slot is fetched and counted once.
      if (value == null) {
         value = mAdapter.get(index);
         mCache[index] = value == null ? NULL_VALUE : value;
         mPopulated++;
         // With three elements, the third distinct index fetched closes the adapter, and later
         // reads come from the cache. With mSize 0 this never runs, so only an explicit close
         // releases the adapter.
         if (mPopulated == mCache.length) {
            close();
         }
      }
      return value == NULL_VALUE ? null : (E) value;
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
            // hasNext checks only the fixed size; a next past the end fails in get with
            // ArrayIndexOutOfBoundsException.
            return mIdx < mSize;
         }
         
         
         @Override
         public E next() {
            // Fetching is left to get, so iterating fetches lazily and caches the same way as
            // direct access.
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
   public ListIterator<E> listIterator(int arg0) {
      throw new RuntimeException("not implemented yet");
   }
   
   
   @Override
   public E remove(int arg0) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public boolean remove(Object object) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public boolean removeAll(Collection<?> arg0) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public boolean retainAll(Collection<?> arg0) {
      throw new RuntimeException("list is immutable");
   }
   
   
   @Override
   public E set(int arg0, E arg1) {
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
      Object[] o = new Object[mSize];
      for (int i = 0; i < mSize; i++) {
         // Reading every index fills the cache and, if it was not already full, closes the
         // adapter.
         o[i] = get(i);
      }
      return o;
   }
   
   
   @Override
   public <T> T[] toArray(T[] array) {
      // A too-small array is replaced by a new one of mSize elements; it is never null-terminated.
      if (array.length < mSize) {
         // Reflection gives the new array the runtime component type of the passed one.
         array = (T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), mSize);
      }
      for (int i = 0; i < mSize; i++) {
         array[i] = (T)get(i);
      }
      return array;
   }
   
   
   public void clearCache() {
      // Once closed, the cache is kept. Otherwise clearing makes the next get of each index fetch
      // from the adapter again and restarts the count toward close.
      if (!mClosed) {
         java.util.Arrays.fill(mCache, null);
         mPopulated = 0;
      }
   }
   
   
   @Override
   public void close() {
      // The adapter's close runs at most once, whether it is reached through get or called
      // directly.
      if (mClosed) {
         return;
      }
      mClosed = true;
      mAdapter.close();
   }
}
