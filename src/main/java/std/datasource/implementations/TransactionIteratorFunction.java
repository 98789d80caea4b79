/*
 * Fixes a DataSourceTransaction and a key string at creation, then for each Iterator it is applied
 * to calls DataSourceCache._lambda$null$28 with the transaction, the key and the Iterator.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;

final class TransactionIteratorFunction implements Function {

    /**
     * Stored as given; this class does not begin, end or check the transaction.
     */
    private final DataSourceTransaction transaction;
    private final String key;


    private TransactionIteratorFunction(DataSourceTransaction transaction, String key) {

        this.transaction = transaction;
        this.key = key;
    }

    public static Function lambdaFactory$(DataSourceTransaction transaction, String key) {
        return newInstance(transaction, key);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$28(this.transaction, this.key, (Iterator) arg);
    }

    private static Function newInstance(DataSourceTransaction transaction, String key) {
        return new TransactionIteratorFunction(transaction, key);
    }
}
