/*
 * Binds a DataSourceTransaction to a Function over Lists; apply casts its argument to List and
 * passes it with the transaction to DataSourceCache._lambda$null$25.
 */
package std.datasource.implementations;

import java.util.List;

import std.Function;
import std.datasource.DataSourceTransaction;

final class TransactionListFunction implements Function {

    private final DataSourceTransaction transaction;


    private TransactionListFunction(DataSourceTransaction transaction) {

        this.transaction = transaction;
    }

    public static Function lambdaFactory$(DataSourceTransaction transaction) {
        return newInstance(transaction);
    }

    @Override
    public Object apply(Object arg) {
        // The cast is to the raw List type, so element types are not checked here.
        return DataSourceCache._lambda$null$25(this.transaction, (List) arg);
    }

    private static Function newInstance(DataSourceTransaction transaction) {
        return new TransactionListFunction(transaction);
    }
}
