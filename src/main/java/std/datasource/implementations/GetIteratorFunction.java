/*
 * Shared, stateless ExceptionalFunction that hands an InputStream to
 * DataSourceCache._lambda$getIterator$17 and returns its result.
 */
package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

final class GetIteratorFunction implements ExceptionalFunction {


    private static final GetIteratorFunction instance = new GetIteratorFunction() ;

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object arg) {
        // Catching Throwable and rethrowing it through sneakyThrow keeps checked exceptions from
        // the stream call intact instead of wrapping them.
        try {
            return DataSourceCache._lambda$getIterator$17((InputStream) arg);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private GetIteratorFunction() {

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
