/*
 * Tracks cursors under one lock so they can all be closed together. add and remove ignore null,
 * and close closes each tracked cursor that is still open and then forgets all of them.
 */
package de.brilaro.lib.sql;

import android.database.Cursor;

import java.util.LinkedList;

public class ManagedCursorCollector {

    private LinkedList<Cursor> mCursors = new LinkedList<Cursor>();

    public synchronized void add(Cursor cursor) {
        if (cursor != null) {
            mCursors.add(cursor);
        }
    }

    public synchronized void remove(Cursor cursor) {
        if (cursor != null) {
            mCursors.remove(cursor);
        }
    }

    public synchronized void close() {
        for (Cursor cursor : mCursors) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        mCursors.clear();
    }

}
