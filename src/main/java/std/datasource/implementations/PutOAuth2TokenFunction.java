/*
 * Holds a DSAuthenticationOAuth2.Token and writes it by passing it, with the OutputStream supplied
 * to apply, to DataSourceCache._lambda$putAuthenticationOAuth2$15.
 */
package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

final class PutOAuth2TokenFunction implements ExceptionalFunction {

    /**
     * Final and set in the constructor, so one instance always forwards the same token.
     */
    private final DSAuthenticationOAuth2.Token token;


    private PutOAuth2TokenFunction(DSAuthenticationOAuth2.Token token) {

        this.token = token;
    }

    public static ExceptionalFunction lambdaFactory$(DSAuthenticationOAuth2.Token token) {
        return newInstance(token);
    }

    @Override
    public Object apply(Object arg) {
        try {
            return DataSourceCache._lambda$putAuthenticationOAuth2$15(this.token, (OutputStream) arg);
        } catch (Throwable thrown) {
            // The original exception object is rethrown, so callers catching a checked type still
            // see it rather than a RuntimeException wrapper.
            throw sneakyThrow(thrown);
        }
    }

    private static ExceptionalFunction newInstance(DSAuthenticationOAuth2.Token token) {
        return new PutOAuth2TokenFunction(token);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
