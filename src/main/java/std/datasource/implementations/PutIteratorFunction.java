/*
 * Binds an Iterator and a List to a Function; applying it to a DataSourceTransaction calls
 * DataSourceCache._lambda$putIterator$22 with all three.
 */
package std.datasource.implementations;

import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;

final class PutIteratorFunction implements Function {

    /**
     * Both fields are references, so the Iterator and List used at apply time are the caller's own
     * objects, including any changes made after creation.
     */
    private final Iterator iterator;
    private final List list;


    private PutIteratorFunction(Iterator iterator, List list) {

        this.iterator = iterator;
        this.list = list;
    }

    public static Function lambdaFactory$(Iterator iterator, List list) {
        return newInstance(iterator, list);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$putIterator$22(this.iterator, this.list, (DataSourceTransaction) arg);
    }

    private static Function newInstance(Iterator iterator, List list) {
        return new PutIteratorFunction(iterator, list);
    }
}
