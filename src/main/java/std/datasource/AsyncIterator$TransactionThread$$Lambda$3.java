/*
 * Wraps a TransactionThread and a processor Function as a single Function. When applied, it casts
 * its argument to a DataSourceTransaction and returns the result of queryWithoutCache, which
 * ignores any cache and always starts a fresh query. Both static factories build a new instance
 * from the same two values.
 */
package std.datasource;

import std.Function;

final class AsyncIterator$TransactionThread$$Lambda$3 implements Function {
    private final AsyncIterator.TransactionThread arg$1;
    private final Function arg$2;

    private AsyncIterator$TransactionThread$$Lambda$3(AsyncIterator.TransactionThread thread, Function function) {
        this.arg$1 = thread;
        this.arg$2 = function;
    }

    private static Function get$Lambda(AsyncIterator.TransactionThread thread, Function function) {
        return new AsyncIterator$TransactionThread$$Lambda$3(thread, function);
    }

    public static Function lambdaFactory$(AsyncIterator.TransactionThread thread, Function function) {
        return new AsyncIterator$TransactionThread$$Lambda$3(thread, function);
    }

    @Override
    public Object apply(Object obj) {
        return this.arg$1.queryWithoutCache(this.arg$2, (DataSourceTransaction) obj);
    }
}
