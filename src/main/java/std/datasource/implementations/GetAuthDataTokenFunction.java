/*
 * Stateless ExceptionalFunction that reads an InputStream through
 * DataSourceCache._lambda$getAuthenticationAuthDataToken$14, letting any checked exception it
 * raises pass through unwrapped.
 */
package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

final class GetAuthDataTokenFunction implements ExceptionalFunction {


    /**
     * Without fields there is nothing per call to keep, so lambdaFactory$ returns this single
     * instance every time.
     */
    private static final GetAuthDataTokenFunction instance = new GetAuthDataTokenFunction() ;

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        try {
            return DataSourceCache._lambda$getAuthenticationAuthDataToken$14((InputStream) arg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private GetAuthDataTokenFunction() {

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
