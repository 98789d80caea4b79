/*
 * Function over a DSQuery that keeps a key string and a DataSource; apply forwards the key, the
 * source and the query to DataSourceCache._lambda$null$35.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSQuery;

final class QueryIteratorFunction implements Function {

    private final String key;
    private final DataSource source;


    private QueryIteratorFunction(String key, DataSource source) {

        this.key = key;
        this.source = source;
    }

    public static Function lambdaFactory$(String key, DataSource source) {
        return newInstance(key, source);
    }

    @Override
    public Object apply(Object arg) {
        // A non-null argument that is not a DSQuery fails at this cast with ClassCastException; a
        // null passes through to the call.
        return DataSourceCache._lambda$null$35(this.key, this.source, (DSQuery) arg);
    }

    private static Function newInstance(String key, DataSource source) {
        return new QueryIteratorFunction(key, source);
    }
}
