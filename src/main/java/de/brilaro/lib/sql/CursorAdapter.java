package de.brilaro.lib.sql;

import android.database.Cursor;

/**
 * Maps one cursor row to an entity; init runs once before any get.
 */
public interface CursorAdapter<E> {
    /**
     * Initializes the given cursor, this can be used to get some column
     * integer references et cetera.
     */
    void init(Cursor cursor);

    /**
     * Collects the data from the current cursor position and returns a newly create instance of the represented
     * entity.
     *
     * @param cursor has to be sure, that this is not null and has rows.
     * @return a newly created entity from the curser position
     */
    E get(Cursor cursor);
}
