/*
 * Fixes a Path and an ExceptionalFunction at creation and, for each DSPathRead it is applied to,
 * passes all three to DataSourceCache._lambda$gatherThumbnail$4, returning the result as is.
 */
package std.datasource.implementations;

import std.ExceptionalFunction;
import std.Function;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathRead;

final class GatherThumbnailFunction implements Function {

    private final Path path;
    private final ExceptionalFunction function;


    private GatherThumbnailFunction(Path path, ExceptionalFunction function) {

        this.path = path;
        this.function = function;
    }

    public static Function lambdaFactory$(Path path, ExceptionalFunction function) {
        return newInstance(path, function);
    }

    @Override
    public Object apply(Object arg) {
        // The cast to DSPathRead comes first, so a wrong argument type fails here rather than
        // inside DataSourceCache.
        return DataSourceCache._lambda$gatherThumbnail$4(this.path, this.function, (DSPathRead) arg);
    }

    private static Function newInstance(Path path, ExceptionalFunction function) {
        return new GatherThumbnailFunction(path, function);
    }
}
