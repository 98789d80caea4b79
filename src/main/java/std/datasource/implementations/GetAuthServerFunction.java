/*
 * Passes an InputStream to DataSourceCache._lambda$getAuthenticationServer$12 and returns its
 * result; the class holds no state, and failures from that call, checked or not, reach the caller
 * as thrown.
 */
package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

final class GetAuthServerFunction implements ExceptionalFunction {


    private static final GetAuthServerFunction instance = new GetAuthServerFunction() ;

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        try {
            // Any Throwable, Errors included, goes to sneakyThrow, which rethrows that same
            // object.
            return DataSourceCache._lambda$getAuthenticationServer$12((InputStream) arg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private GetAuthServerFunction() {

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
