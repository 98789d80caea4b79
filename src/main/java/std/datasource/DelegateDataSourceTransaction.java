package std.datasource;

/**
 * A handle that works on behalf of the DataSourceTransaction it holds.
 */
public interface DelegateDataSourceTransaction extends DSHandle {
    /**
     * Returns the held transaction, the target of every delegated call.
     */
    DataSourceTransaction getDataSourceTransaction();
}
