/*
 * Binds a key string and a DataSource to a Function; when applied to a DataSourceTransaction it
 * passes all three to DataSourceCache._lambda$clear$36 and returns its result.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

final class ClearKeyFunction implements Function {

    private final String key;
    private final DataSource source;


    private ClearKeyFunction(String key, DataSource source) {

        this.key = key;
        this.source = source;
    }

    public static Function lambdaFactory$(String key, DataSource source) {
        return newInstance(key, source);
    }

    @Override
    public Object apply(Object arg) {
        // The cast runs first, so a non-null argument that is not a DataSourceTransaction fails
        // with ClassCastException before the call.
        return DataSourceCache._lambda$clear$36(this.key, this.source, (DataSourceTransaction) arg);
    }

    private static Function newInstance(String key, DataSource source) {
        return new ClearKeyFunction(key, source);
    }
}
