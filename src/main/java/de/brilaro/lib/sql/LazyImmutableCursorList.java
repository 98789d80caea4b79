/*
 * Presents a database cursor as a read-only List whose entries are built on first access by a
 * CursorAdapter and cached per row index. The constructor registers the cursor with a
 * ManagedCursorCollector and calls the adapter's init once. get moves the cursor to the requested
 * row, converts it and stores the result, and it closes the cursor once every row holds a non-null
 * entity. Both close and the finalizer unregister the cursor from the collector, and all mutating
 * methods throw.
 */
package de.brilaro.lib.sql;

import android.database.Cursor;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.utils.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class LazyImmutableCursorList<E> implements CloseableList<E> {

    /**
     * When true, get closes the cursor as soon as the count of cached non-null entities equals the
     * size.
     */
    private static final boolean EARLY_CLOSE = true;
    private Cursor mCursor;
    private CursorAdapter<E> mAdapter;
    /**
     * The row count is read once at construction, so size, isEmpty and the iteration bounds ignore
     * any later change in the cursor.
     */
    private final int mSize;
    /**
     * Holds one slot per row, where null means not loaded yet; a row whose adapter result is null
     * is read from the cursor again on every get.
     */
    private Object[] mCache;
    private int mOpenCount = 0;
    private ManagedCursorCollector mCollector;

    public LazyImmutableCursorList(Cursor cursor, ManagedCursorCollector collector, CursorAdapter<E> adapter) {
        // All three arguments are required; a null throws before the cursor is registered with the
        // collector.
        if (cursor == null || collector == null || adapter == null) {
            throw new IllegalArgumentException();
        }
        mCursor = cursor;
        mCollector = collector;
        collector.add(cursor);
        mAdapter = adapter;
        // With a size of zero no get can succeed, so the early close never fires and the cursor
        // stays open until close or finalization.
        mSize = mCursor.getCount();
        mCache = new Object[mSize];

        // init runs before any get, so the adapter can look up column indices once for all rows.
        mAdapter.init(mCursor);
    }

    @Override
    public boolean add(E object) {
        throw new RuntimeException("list is immutable");
    }

    @SuppressWarnings("all")
    @Override
    public void add(int location, E object) {
        throw new RuntimeException("list is immutable");
    }

    @Override
    public boolean addAll(Collection<? extends E> arg0) {
        throw new RuntimeException("list is immutable");
    }

    @Override
    public boolean addAll(int arg0, Collection<? extends E> arg1) {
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

    @SuppressWarnings("unchecked")
    @Override
    public synchronized E get(int location) {

        // get from cache
        Object o = mCache[location];
        // A cached entry is returned without touching the cursor, which is what lets get keep
        // working after the early close.
        if (o == null) {

            // get from db
            if (mCursor.moveToPosition(location)) {
                o = mAdapter.get(mCursor);
                mCache[location] = o;
                // Counts rows currently held in the cache; a null entity is not counted.
                if (o != null) {
                    mOpenCount++;
                }

                // After this close every row is cached; clearCache keeps the cache from then on.
                if (EARLY_CLOSE && mOpenCount == mSize) {
                    // For example, with a size of 3 and rows 0 and 2 already loaded, loading row 1
                    // raises the count to 3 and triggers this close, which also unregisters the
                    // cursor from the collector.
                    close();
                }

            } else {
                // Reached when moveToPosition returns false for an index inside the cache bounds;
                // it surfaces as an Error, not an Exception.
                throw new InternalError("was not able to move cursor to " + location + " having " + mSize);
            }
        }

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
                return mIdx < mSize;
            }

            @Override
            public E next() {
                // Iteration loads and caches each row in order through get, and a call past the
                // end fails with the same exception as a bad index.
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
        // Only forward traversal is supported; the index and backward methods throw.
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
    public boolean removeAll(Collection<?> arg0) {
        throw new RuntimeException("list is immutable");
    }

    @Override
    public boolean retainAll(Collection<?> arg0) {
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
        throw new RuntimeException("not implemented yet");
    }

    @Override
    public <T> T[] toArray(T[] array) {
        throw new RuntimeException("not implemented yet");
    }

    public synchronized void clearCache() {
        // Frees entities for garbage collection; the next get reads from the cursor again.
        // Once the cursor is closed the rows cannot be read again, so the cache is kept.
        if (mCursor.isClosed()) {
            return;
        }
        Arrays.fill(mCache, null);
        // Resetting the count lets the early close fire again once every row has been reloaded.
        mOpenCount = 0;
    }

    @Override
    public synchronized void close() {
        // A second close is harmless, because the cursor is closed only while it is still open and
        // removing an already removed cursor changes nothing in the collector.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCollector.remove(mCursor);
    }

    @Override
    protected void finalize() throws Throwable {
        if (Log.isDebug()) {
            Log.d(getClass(), "LazyImmutableCursorList is closed by finalizer");
        }
        // An unclosed list still releases its cursor when it is finalized, and a message is logged
        // first in debug mode.
        close();
    }

}
