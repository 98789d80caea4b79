/*
 * Keeps elements in an ArrayList ordered by the comparator and locates them with
 * Collections.binarySearch. add and putElement insert at the search position, which keeps the
 * order. getElement, removeElement, indexOf and remove(Object) match by comparator equality, not
 * equals. wrap adopts the caller's list without copying or sorting. That list must already be
 * sorted by the comparator, and later outside changes to it affect this list.
 */
package std;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A list kept sorted by its comparator; lookups use binary search.
 *
 * @param <T> the element type
 */
public class BinaryArrayList<T> extends AbstractList<T> {
  private final ArrayList<T> mList;
  private final Comparator<T> mComparator;

  public BinaryArrayList(int capacity, Comparator<T> comparator) {
    mList = new ArrayList<>(capacity);
    mComparator = comparator;
  }

  public BinaryArrayList(List<T> list, Comparator<T> comparator) {
    this.mList = new ArrayList<>(list);
    Collections.sort(mList, comparator);
    this.mComparator = comparator;
  }

  protected ArrayList<T> getInternalList() {
    return this.mList;
  }


  private BinaryArrayList(ArrayList<T> backingList, Comparator<T> comparator, boolean copyBackingList, boolean shouldSort) {
    this.mList = (copyBackingList) ? new ArrayList<>(backingList) : backingList;
    this.mComparator = comparator;

    if (shouldSort) {
      Collections.sort(mList, comparator);
    }
  }
  public static <T> BinaryArrayList<T> wrap(ArrayList<T> backing, Comparator<T> comparator) {
    return new BinaryArrayList<>(backing, comparator, false, false);
  }

  /**
   * On a match (index >= 0), the duplicate goes into the found slot, ahead of that match.
   * Otherwise -(index + 1) is the insertion point, so -3 inserts at 2.
   */
  public boolean add(T value) {
    int index = Collections.binarySearch(mList, value, mComparator);
    if (index >= 0) {
      mList.add(index, value);
    } else {
      mList.add( -(index + 1), value);
    }
    return true;
  }

  @Nullable
  public T putElement(T t) {
    int i = Collections.binarySearch(this.mList, t, this.mComparator);
    if (i >= 0) {
      T result = this.mList.get(i);
      this.mList.remove(i);
      this.mList.add(i, t);
      return result;
    } else {
      this.mList.add( -(i + 1), t);
      return null;
    }
  }


  @Nullable
  public T getElement(T t) {
    int i = Collections.binarySearch(this.mList, t, this.mComparator);
    if (i < 0) {
      return null;
    } else {
      return this.mList.get(i);
    }
  }

  @Nullable
  public T removeElement(T t) {
    int i = Collections.binarySearch(this.mList, t, this.mComparator);
    if (i < 0) {
      return null;
    } else {
      return this.mList.remove(i);
    }
  }

  /**
   * The unchecked cast lets a ClassCastException from the comparator turn into -1. With
   * duplicates, any matching index may be returned, not necessarily the first.
   */
  @Override
  public int indexOf(Object o) {
    int r;
    try {
      r = Collections.binarySearch(this.mList, (T) o, this.mComparator);
    } catch (ClassCastException e) {
      return -1;
    }
    if (r < 0) {
      return -1;
    } else {
      return r;
    }
  }


  public T remove(int index) {
    return mList.remove(index);
  }

  @Override
  public boolean remove(Object o) throws ClassCastException {
    return removeElement((T) o) != null;
  }

  @Override
  public T get(int index) {
    return this.mList.get(index);
  }


  @Override
  public int size() {
    return this.mList.size();
  }
}
