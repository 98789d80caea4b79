/*
 * Stateless Function that hands a DSErr to DataSourceCache._lambda$null$32; every lambdaFactory$
 * call returns the one shared instance.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DSErr;

final class NullErrorFunction implements Function {


    private static final NullErrorFunction instance = new NullErrorFunction() ;

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$32((DSErr) arg);
    }

    private NullErrorFunction() {

    }
}
