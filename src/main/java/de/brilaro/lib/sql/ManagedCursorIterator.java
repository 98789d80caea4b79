package de.brilaro.lib.sql;

import android.database.Cursor;

import de.brilaro.lib.collections.CloseableIterator;
import de.brilaro.lib.utils.Log;

/**
 * The Iterator forwards a single sql cursor and is able to manage other cursors, keep in mind that the underlying
 * cursors must support the {@link Cursor#move(int)} method. Otherwise using the {@link #hasNext()}
 * and {@link #getLength()} will have no useful results.
 */
public abstract class ManagedCursorIterator<E> implements CloseableIterator<E> {

    protected Cursor mCursor;
    protected ManagedCursorCollector mCollector;

    /**
     * A null cursor is allowed and reads as an empty iteration.
     */
    public ManagedCursorIterator(ManagedCursorCollector collector, Cursor cursor) {
        mCollector = collector;
        mCursor = cursor;
        if (cursor != null) {
            mCollector.add(cursor);
        }
    }

    @Override
    public boolean hasNext() {
        // Depends on the subclass advancing the cursor; at a position before the first row it
        // still reports true.
        return mCursor != null && !mCursor.isAfterLast();
    }

    @Override
    public int getLength() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public synchronized void close() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        // Always deregisters, even if the cursor was closed elsewhere.
        mCollector.remove(mCursor);
    }

    @Override
    protected void finalize() throws Throwable {
        if (Log.isDebug()) {
            Log.d(getClass(), "ManagedCursor is closed by finalizer");
        }
        // Catches iterators that were never closed; a debug log reports this.
        close();
    }

}
