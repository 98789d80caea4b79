/*
 * Single shared ExceptionalFunction that reads an InputStream via
 * DataSourceCache._lambda$getAuthenticationOAuth2$16 and returns its result; it keeps no state of
 * its own.
 */
package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

final class GetOAuth2TokenFunction implements ExceptionalFunction {


    private static final GetOAuth2TokenFunction instance = new GetOAuth2TokenFunction() ;

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        try {
            // Any exception from the read, checked or unchecked, is rethrown as the same object
            // through sneakyThrow.
            return DataSourceCache._lambda$getAuthenticationOAuth2$16((InputStream) arg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private GetOAuth2TokenFunction() {

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
