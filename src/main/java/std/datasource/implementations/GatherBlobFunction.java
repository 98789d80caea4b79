/*
 * Function over a DSPathRead that carries a Path and an ExceptionalFunction; apply sends all three
 * to DataSourceCache._lambda$gatherBlob$8 and returns its result unchanged.
 */
package std.datasource.implementations;

import std.ExceptionalFunction;
import std.Function;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathRead;

final class GatherBlobFunction implements Function {

    private final Path path;
    /**
     * Passed along untouched; this class never calls it, so anything it throws surfaces from the
     * DataSourceCache method, not from here.
     */
    private final ExceptionalFunction function;


    private GatherBlobFunction(Path path, ExceptionalFunction function) {

        this.path = path;
        this.function = function;
    }

    public static Function lambdaFactory$(Path path, ExceptionalFunction function) {
        return newInstance(path, function);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$gatherBlob$8(this.path, this.function, (DSPathRead) arg);
    }

    private static Function newInstance(Path path, ExceptionalFunction function) {
        return new GatherBlobFunction(path, function);
    }
}
