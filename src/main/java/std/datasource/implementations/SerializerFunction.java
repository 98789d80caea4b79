/*
 * Captures an Iterator and a List, and when applied to a DSIteratorSerializer forwards all three
 * to DataSourceCache._lambda$null$21, returning its result.
 */
package std.datasource.implementations;

import java.util.List;

import std.Function;
import std.datasource.Iterator;
import std.datasource.abstractions.ds.DSIteratorSerializer;

final class SerializerFunction implements Function {

    /**
     * Kept alongside the list so both reach the serializer call together; neither is copied or
     * checked for null here.
     */
    private final Iterator iterator;
    private final List list;


    private SerializerFunction(Iterator iterator, List list) {

        this.iterator = iterator;
        this.list = list;
    }

    public static Function lambdaFactory$(Iterator iterator, List list) {
        return newInstance(iterator, list);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$21(this.iterator, this.list, (DSIteratorSerializer) arg);
    }

    private static Function newInstance(Iterator iterator, List list) {
        return new SerializerFunction(iterator, list);
    }
}
