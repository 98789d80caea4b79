/*
 * Routes each DSErr it is applied to into DataSourceCache._lambda$null$29; lambdaFactory$ always
 * returns the same stateless instance.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DSErr;

final class NullErrorSignalFunction implements Function {


    private static final NullErrorSignalFunction instance = new NullErrorSignalFunction() ;

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$29((DSErr) arg);
    }

    private NullErrorSignalFunction() {

    }
}
