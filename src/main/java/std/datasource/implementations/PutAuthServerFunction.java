/*
 * Sends a DSAuthenticationServer.AuthDataServerToken captured at creation, together with the
 * OutputStream passed to apply, to DataSourceCache._lambda$putAuthenticationServer$11 and returns
 * its result.
 */
package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.datasource.abstractions.ds.DSAuthenticationServer;

final class PutAuthServerFunction implements ExceptionalFunction {

    /**
     * Final and set once, so repeated apply calls on one instance all pass the same token.
     */
    private final DSAuthenticationServer.AuthDataServerToken token;


    private PutAuthServerFunction(DSAuthenticationServer.AuthDataServerToken token) {

        this.token = token;
    }

    public static ExceptionalFunction lambdaFactory$(DSAuthenticationServer.AuthDataServerToken token) {
        return newInstance(token);
    }

    @Override
    public Object apply(Object arg) {
        try {
            return DataSourceCache._lambda$putAuthenticationServer$11(this.token, (OutputStream) arg);
        } catch (Throwable thrown) {
            // Rethrows whatever was caught, checked or not, as the same object rather than a
            // wrapper, so callers can still catch the declared type.
            throw sneakyThrow(thrown);
        }
    }

    private static ExceptionalFunction newInstance(DSAuthenticationServer.AuthDataServerToken token) {
        return new PutAuthServerFunction(token);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
