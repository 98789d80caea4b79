/*
 * Creates directories by dispatching on the runtime kind of handle until a transaction is reached.
 * Delegate handles are unwrapped and dispatched again. A pool picks its data source by the Id's
 * data source id. A plain data source opens a transaction at default isolation through
 * DS.executeTransaction. Each route ends by fetching the DSIdMkDir or DSPathMkDir abstraction from
 * the transaction and calling createDirectory, and an error at any step is returned as the
 * Result's error.
 */
package std.datasource;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSPathMkDir;

/**
 * Provides static methods for creating directories in data sources and transactions.
 *
 * @see DS
 */
class DSStatic05Mkdirs extends DSStatic04List{

    public static Result<None, DSErr> mkdirs(final DSHandle dataSource, final Id directoryToCreate){
        // Handles matching none of the listed classes get the unsupportedInstance error. In the
        // pool case, a failed data source lookup is returned without creating anything.
        return Lang.match(dataSource, Lang.unmatched(handle->unsupportedInstance(dataSource)),
                Lang.is(DataSourceTransaction.class, handle->mkdirs(handle, directoryToCreate)),
                Lang.is(DelegateDataSourceTransaction.class, handle->mkdirs(handle.getDataSourceTransaction(), directoryToCreate)),
                Lang.is(DataSource.class, handle->mkdirs(handle, directoryToCreate)),
                Lang.is(DelegateDataSource.class, handle->mkdirs(handle.getDataSource(), directoryToCreate)),
                Lang.is(DataSourcePool.class, pool->pool.get(directoryToCreate.getDataSourceId()).ifOk(ds->mkdirs(ds, directoryToCreate))),
                Lang.is(DelegateDataSourcePool.class, handle->mkdirs(handle.getDataSourcePool(), directoryToCreate)));
    }

    /**
     * Path overload for local handles; no pool case is listed here, so only transactions, data
     * sources and their delegates are handled.
     */
    public static Result<None, DSErr> mkdirs(final DSHandleLocal dataSource, final Path directoryToCreate){
        return Lang.match(dataSource, Lang.unmatched(handle->unsupportedInstance(dataSource)),
                Lang.is(DataSourceTransaction.class, handle->mkdirs(handle, directoryToCreate)),
                Lang.is(DelegateDataSourceTransaction.class, handle->mkdirs(handle.getDataSourceTransaction(), directoryToCreate)),
                Lang.is(DataSource.class, handle->mkdirs(handle, directoryToCreate)),
                Lang.is(DelegateDataSource.class, handle->mkdirs(handle.getDataSource(), directoryToCreate)));
    }

    public static Result<None, DSErr> mkdirs(final DataSource dataSource, final Id directoryToCreate){
        // Each call runs in its own transaction, separate from any transaction the caller holds.
        return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, transaction->transaction.getAbstraction(DSIdMkDir.class).ifOk(mkDir->mkDir.createDirectory(directoryToCreate)));
    }

    public static Result<None, DSErr> mkdirs(final DataSourceTransaction dataSource, final Id directoryToCreate){
        // Uses the caller's transaction; if the abstraction is unavailable, its error is returned
        // and createDirectory is not called.
        return dataSource.getAbstraction(DSIdMkDir.class).ifOk(mkDir->mkDir.createDirectory(directoryToCreate));
    }

    public static Result<None, DSErr> mkdirs(final DataSource dataSource, final Path directoryToCreate){
        // Same as the Id form, but through the path-based abstraction.
        return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, transaction->transaction.getAbstraction(DSPathMkDir.class).ifOk(mkDir->mkDir.createDirectory(directoryToCreate)));
    }

    public static Result<None, DSErr> mkdirs(final DataSourceTransaction dataSource, final Path directoryToCreate){
        return dataSource.getAbstraction(DSPathMkDir.class).ifOk(mkDir->mkDir.createDirectory(directoryToCreate));
    }


}
