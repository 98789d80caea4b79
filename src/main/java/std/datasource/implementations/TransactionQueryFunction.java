/*
 * Keeps a key string and a DataSourceTransaction; applying it to a DSQuery calls
 * DataSourceCache._lambda$null$30 with key, transaction and query in that order.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSQuery;

final class TransactionQueryFunction implements Function {

    /**
     * Constructor and factory both take the key first and the transaction second; the types
     * differ, so swapping them is a type error.
     */
    private final String key;
    private final DataSourceTransaction transaction;


    private TransactionQueryFunction(String key, DataSourceTransaction transaction) {

        this.key = key;
        this.transaction = transaction;
    }

    public static Function lambdaFactory$(String key, DataSourceTransaction transaction) {
        return newInstance(key, transaction);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$30(this.key, this.transaction, (DSQuery) arg);
    }

    private static Function newInstance(String key, DataSourceTransaction transaction) {
        return new TransactionQueryFunction(key, transaction);
    }
}
