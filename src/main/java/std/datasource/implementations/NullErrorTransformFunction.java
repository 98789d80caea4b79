/*
 * Stateless Function whose apply casts its argument to DSErr and returns what
 * DataSourceCache._lambda$null$34 gives back; the one instance is shared by all callers.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DSErr;

final class NullErrorTransformFunction implements Function {


    private static final NullErrorTransformFunction instance = new NullErrorTransformFunction() ;

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$34((DSErr) arg);
    }

    private NullErrorTransformFunction() {

    }
}
