package std.datasource;

/**
 * A handle that works on behalf of the DataSource it holds.
 */
public interface DelegateDataSource extends DSHandle {
    /**
     * Returns the held data source, the target of every delegated call.
     */
    DataSource getDataSource();
}
