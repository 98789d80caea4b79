/*
 * Carries an InputStream and, when applied to an OutputStream, passes both to
 * DataSourceCache._lambda$null$5; exceptions from that call, checked ones included, are rethrown
 * unchanged.
 */
package std.datasource.implementations;

import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;

final class StreamWriteFunction implements ExceptionalFunction {

    /**
     * Only the reference is stored; this class neither reads nor closes the stream.
     */
    private final InputStream stream;


    private StreamWriteFunction(InputStream stream) {

        this.stream = stream;
    }

    public static ExceptionalFunction lambdaFactory$(InputStream stream) {
        return newInstance(stream);
    }

    @Override
    public Object apply(Object arg) {
        try {
            return DataSourceCache._lambda$null$5(this.stream, (OutputStream) arg);
        } catch (Throwable thrown) {
            // The throw keyword is there only for flow analysis, since sneakyThrow never returns
            // normally.
            throw sneakyThrow(thrown);
        }
    }

    private static ExceptionalFunction newInstance(InputStream stream) {
        return new StreamWriteFunction(stream);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
