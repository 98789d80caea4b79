package std.datasource;

/**
 * A handle that works on behalf of the DataSourcePool it holds.
 */
public interface DelegateDataSourcePool extends DSHandle {
    /**
     * Returns the held pool, the target of every delegated call.
     */
    DataSourcePool getDataSourcePool();
}
