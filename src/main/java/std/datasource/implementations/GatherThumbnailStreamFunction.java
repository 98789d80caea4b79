/*
 * Turns an InputStream into a call of DataSourceCache._lambda$gatherThumbnail$7, together with a
 * DataSourceTransaction and Path fixed when the function is created. Any Throwable from that call
 * is caught and rethrown as the same object, so callers see the original exception type rather
 * than a wrapper.
 */
package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

final class GatherThumbnailStreamFunction implements ExceptionalFunction {

    private final DataSourceTransaction transaction;
    private final Path path;


    private GatherThumbnailStreamFunction(DataSourceTransaction transaction, Path path) {

        this.transaction = transaction;
        this.path = path;
    }

    public static ExceptionalFunction lambdaFactory$(DataSourceTransaction transaction, Path path) {
        return newInstance(transaction, path);
    }

    @Override
    public Object apply(Object arg) {
        try {
            return DataSourceCache._lambda$gatherThumbnail$7(this.transaction, this.path, (InputStream) arg);
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is reached only for flow analysis; T is
            // inferred as RuntimeException, so apply need not declare anything.
            throw sneakyThrow(thrown);
        }
    }

    private static ExceptionalFunction newInstance(DataSourceTransaction transaction, Path path) {
        return new GatherThumbnailStreamFunction(transaction, path);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
