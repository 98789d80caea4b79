/*
 * Holds a Result and, applied to a DSIteratorSerializer, passes both to
 * DataSourceCache._lambda$null$18 and returns what it yields.
 */
package std.datasource.implementations;

import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSIteratorSerializer;

final class SerializerResultFunction implements Function {

    private final Result result;


    private SerializerResultFunction(Result result) {

        this.result = result;
    }

    public static Function lambdaFactory$(Result result) {
        return newInstance(result);
    }

    @Override
    public Object apply(Object arg) {
        // The Result is the one given to lambdaFactory$ and is never replaced.
        return DataSourceCache._lambda$null$18(this.result, (DSIteratorSerializer) arg);
    }

    private static Function newInstance(Result result) {
        return new SerializerResultFunction(result);
    }
}
