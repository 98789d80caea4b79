package std.datasource;

import std.Result;

/**
 * A view on the entries of a data source at one point in time. It starts before the first entry.
 */
public interface Iterator<T> {
    /**
     * The entry in view.
     */
    Result<T, DSErr> getCurrent();

    /**
     * A rough size, which may change while iterating.
     */
    Result<Long, DSErr> getSizeHint();

    /**
     * Moves relative to the current position and returns how far it moved.
     */
    Result<Long, DSErr> move(long offset);

    /**
     * A fresh iterator of the same query; this one is invalid afterwards.
     */
    Result<Iterator<T>, DSErr> revalidate();

    /**
     * Moves one entry on and returns it, or NoData at the end.
     */
    default Result<T, DSErr> next() {
        // A single step; the result counts how far the iterator really moved.
        Result<Long, DSErr> moved = move(1);
        if (moved.hasErr()) {
            return Result.castErr(moved);
        }
        // Anything but one step means no entry lay ahead, so NoData instead of a stale current
        // entry.
        if (moved.get() != 1) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData, "no more entries", false));
        }
        return getCurrent();
    }
}
