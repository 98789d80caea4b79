/*
 * Callable that, when called, passes a List and a DataSource fixed at creation to
 * DataSourceCache._lambda$putIterator$23 and returns its result.
 */
package std.datasource.implementations;

import java.util.List;

import std.Callable;
import std.datasource.DataSource;

final class PutIteratorCallable implements Callable {

    private final List list;
    private final DataSource source;


    private PutIteratorCallable(List list, DataSource source) {

        this.list = list;
        this.source = source;
    }

    public static Callable lambdaFactory$(List list, DataSource source) {
        return newInstance(list, source);
    }

    /**
     * Takes no argument; each call reuses the same list object, so changes made to it between
     * calls are seen here.
     */
    @Override
    public Object call() {
        return DataSourceCache._lambda$putIterator$23(this.list, this.source);
    }

    private static Callable newInstance(List list, DataSource source) {
        return new PutIteratorCallable(list, source);
    }
}
