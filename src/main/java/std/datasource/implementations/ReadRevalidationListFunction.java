/*
 * Stateless Function that hands a DataSourceTransaction to
 * DataSourceCache._lambda$readRevalidationList$37; lambdaFactory$ returns the same instance on
 * every call.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSourceTransaction;

final class ReadRevalidationListFunction implements Function {


    private static final ReadRevalidationListFunction instance = new ReadRevalidationListFunction() ;

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$readRevalidationList$37((DataSourceTransaction) arg);
    }

    private ReadRevalidationListFunction() {

    }
}
