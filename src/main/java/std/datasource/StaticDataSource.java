package std.datasource;

/**
 * A data source that is its own single transaction.
 */
public interface StaticDataSource extends DataSource, DataSourceTransaction {
}
