/*
 * Binds a DataSource to a Function over Iterator values; each apply hands the source and the
 * Iterator to DataSourceCache._lambda$null$33.
 */
package std.datasource.implementations;

import std.Function;
import std.datasource.DataSource;
import std.datasource.Iterator;

final class SourceIteratorFunction implements Function {

    /**
     * Fixed at creation, so every Iterator goes out paired with this same source.
     */
    private final DataSource source;


    private SourceIteratorFunction(DataSource source) {

        this.source = source;
    }

    public static Function lambdaFactory$(DataSource source) {
        return newInstance(source);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$null$33(this.source, (Iterator) arg);
    }

    private static Function newInstance(DataSource source) {
        return new SourceIteratorFunction(source);
    }
}
