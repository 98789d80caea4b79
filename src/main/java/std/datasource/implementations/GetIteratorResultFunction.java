/*
 * Holds one Result and, when applied to a DataSourceTransaction, forwards both to
 * DataSourceCache._lambda$getIterator$19.
 */
package std.datasource.implementations;

import std.Function;
import std.Result;
import std.datasource.DataSourceTransaction;

final class GetIteratorResultFunction implements Function {

    /**
     * Final and set only in the constructor, so the same Result object goes out on every apply
     * call.
     */
    private final Result result;


    private GetIteratorResultFunction(Result result) {

        this.result = result;
    }

    public static Function lambdaFactory$(Result result) {
        return newInstance(result);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$getIterator$19(this.result, (DataSourceTransaction) arg);
    }

    private static Function newInstance(Result result) {
        return new GetIteratorResultFunction(result);
    }
}
