/*
 * Captures one key and, for each DataSourceTransaction it is applied to, calls
 * DataSourceCache._lambda$forceRevalidate$31 with that key and the transaction.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSourceTransaction;

final class ForceRevalidateFunction implements Function {

    private final String key;


    private ForceRevalidateFunction(String key) {

        this.key = key;
    }

    /**
     * A fresh instance per call, so different keys never share state.
     */
    public static Function lambdaFactory$(String key) {
        return newInstance(key);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$forceRevalidate$31(this.key, (DataSourceTransaction) arg);
    }

    private static Function newInstance(String key) {
        return new ForceRevalidateFunction(key);
    }
}
