package std.datasource;

import std.Function;
import std.Result;

/**
 * A data source provides id aware data from someplace, for example a remote pool, a file system
 * or an in-memory set, through technology independent fields (name, id, size, ...). All access
 * runs in a transaction.
 */
public interface DataSource extends DSHandleLocal {

    /**
     * The level a caller asks execute for; None and Default leave the strength to an outer
     * transaction or to the data source.
     */
    enum IsolationLevel {
        /**
         * No isolation asked for, e.g. inside a transaction the caller already holds.
         */
        None,
        /**
         * Whatever the data source does by default.
         */
        Default,
        /**
         * The strongest the data source offers.
         */
        Best,
        Serializable
    }

    /**
     * Always the same id; it names the data source inside ids and pools.
     */
    String getId();

    /**
     * Runs txUse in a transaction of the given isolation level and returns its result.
     */
    <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> txUse);
}
