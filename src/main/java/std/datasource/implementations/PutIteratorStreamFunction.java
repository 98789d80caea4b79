/*
 * Writes using a Result captured at creation: apply passes it and the given OutputStream to
 * DataSourceCache._lambda$putIterator$24, letting any checked exception escape unwrapped.
 */
package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;

final class PutIteratorStreamFunction implements ExceptionalFunction {

    private final Result result;


    private PutIteratorStreamFunction(Result result) {

        this.result = result;
    }

    public static ExceptionalFunction lambdaFactory$(Result result) {
        return newInstance(result);
    }

    @Override
    public Object apply(Object arg) {
        try {
            // Every Throwable, checked or not, is caught and rethrown as the same object by
            // sneakyThrow, so the stream call's own failure type reaches the caller.
            return DataSourceCache._lambda$putIterator$24(this.result, (OutputStream) arg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static ExceptionalFunction newInstance(Result result) {
        return new PutIteratorStreamFunction(result);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
