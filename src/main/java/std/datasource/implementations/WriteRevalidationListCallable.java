/*
 * Callable that, when called, passes an int, an ArrayList and a DataSource captured at creation to
 * DataSourceCache._lambda$writeRevalidationList$39 and returns its result.
 */
package std.datasource.implementations;

import java.util.ArrayList;

import std.Callable;
import std.datasource.DataSource;

final class WriteRevalidationListCallable implements Callable {

    /**
     * A primitive copied at creation, so later changes to the caller's variable do not reach this
     * callable; the list, by contrast, is a shared reference.
     */
    private final int value;
    private final ArrayList list;
    private final DataSource source;


    private WriteRevalidationListCallable(int value, ArrayList list, DataSource source) {

        this.value = value;
        this.list = list;
        this.source = source;
    }

    public static Callable lambdaFactory$(int value, ArrayList list, DataSource source) {
        return newInstance(value, list, source);
    }

    @Override
    public Object call() {
        return DataSourceCache._lambda$writeRevalidationList$39(this.value, this.list, this.source);
    }

    private static Callable newInstance(int value, ArrayList list, DataSource source) {
        return new WriteRevalidationListCallable(value, list, source);
    }
}
