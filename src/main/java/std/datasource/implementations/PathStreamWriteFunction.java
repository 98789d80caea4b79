/*
 * Pairs a Path with an InputStream and, once applied to a DSPathWrite, forwards all three to
 * DataSourceCache._lambda$null$6 and returns its result.
 */
package std.datasource.implementations;

import java.io.InputStream;

import std.Function;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathWrite;

final class PathStreamWriteFunction implements Function {

    private final Path path;
    /**
     * Only the reference is kept; this class neither reads nor closes the stream, so its position
     * at apply time is whatever the caller left.
     */
    private final InputStream stream;


    private PathStreamWriteFunction(Path path, InputStream stream) {

        this.path = path;
        this.stream = stream;
    }

    public static Function lambdaFactory$(Path path, InputStream stream) {
        return newInstance(path, stream);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$6(this.path, this.stream, (DSPathWrite) arg);
    }

    private static Function newInstance(Path path, InputStream stream) {
        return new PathStreamWriteFunction(path, stream);
    }
}
