/*
 * Wraps a TransactionThread and a processor Function as a single Function. When applied, it casts
 * its argument to a DataSourceTransaction and returns the result of queryWithCache for that
 * processor and transaction. Both static factories build a new instance from the same two values.
 */
package std.datasource;

import std.Function;

final class AsyncIterator$TransactionThread$$Lambda$2 implements Function {
    private final AsyncIterator.TransactionThread arg$1;
    private final Function arg$2;

    private AsyncIterator$TransactionThread$$Lambda$2(AsyncIterator.TransactionThread thread, Function function) {
        this.arg$1 = thread;
        this.arg$2 = function;
    }

    private static Function get$Lambda(AsyncIterator.TransactionThread thread, Function function) {
        return new AsyncIterator$TransactionThread$$Lambda$2(thread, function);
    }

    public static Function lambdaFactory$(AsyncIterator.TransactionThread thread, Function function) {
        return new AsyncIterator$TransactionThread$$Lambda$2(thread, function);
    }

    @Override
    public Object apply(Object obj) {
        return this.arg$1.queryWithCache(this.arg$2, (DataSourceTransaction) obj);
    }
}
