/*
 * Stateless Function that hands a DataSourceTransaction to DataSourceCache._lambda$clear$26 and
 * returns whatever that yields.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSourceTransaction;

final class ClearFunction implements Function {


    /**
     * With no fields to hold, one shared instance serves every caller.
     */
    private static final ClearFunction instance = new ClearFunction() ;

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$clear$26((DataSourceTransaction) arg);
    }

    private ClearFunction() {

    }
}
