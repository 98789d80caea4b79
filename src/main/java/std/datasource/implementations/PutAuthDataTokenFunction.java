/*
 * Writes an AuthDataToken by passing it, with the OutputStream given to apply, to
 * DataSourceCache._lambda$putAuthenticationAuthDataToken$13. The token is fixed at creation, so
 * each instance serves one token, and any exception from the write reaches the caller unchanged
 * through sneakyThrow.
 */
package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.datasource.abstractions.ds.DSAuthenticationToken;

final class PutAuthDataTokenFunction implements ExceptionalFunction {

    private final DSAuthenticationToken.AuthDataToken token;


    private PutAuthDataTokenFunction(DSAuthenticationToken.AuthDataToken token) {

        this.token = token;
    }

    public static ExceptionalFunction lambdaFactory$(DSAuthenticationToken.AuthDataToken token) {
        return newInstance(token);
    }

    @Override
    public Object apply(Object arg) {
        try {
            // The caught Throwable is rethrown as the same object, so checked failures keep their
            // type and are not wrapped in a RuntimeException.
            return DataSourceCache._lambda$putAuthenticationAuthDataToken$13(this.token, (OutputStream) arg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static ExceptionalFunction newInstance(DSAuthenticationToken.AuthDataToken token) {
        return new PutAuthDataTokenFunction(token);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
