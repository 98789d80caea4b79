/*
 * Function over Lists that carries a DataSource and a shared AtomicBoolean; apply passes the
 * source, the flag and the list to DataSourceCache._lambda$updateId$2.
 */
package std.datasource.implementations;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Function;
import std.datasource.DataSource;

final class UpdateIdFunction implements Function {

    private final DataSource source;
    /**
     * Shared by reference, so any value set on it during apply is visible to whoever created the
     * function, across threads too.
     */
    private final AtomicBoolean flag;


    private UpdateIdFunction(DataSource source, AtomicBoolean flag) {

        this.source = source;
        this.flag = flag;
    }

    public static Function lambdaFactory$(DataSource source, AtomicBoolean flag) {
        return newInstance(source, flag);
    }

    @Override
    public Object apply(Object arg) {
        return DataSourceCache._lambda$updateId$2(this.source, this.flag, (List) arg);
    }

    private static Function newInstance(DataSource source, AtomicBoolean flag) {
        return new UpdateIdFunction(source, flag);
    }
}
