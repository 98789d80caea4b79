/*
 * Static delete operations remove a record by Id or by Path through whatever data source handle
 * they are given. The handle overloads dispatch on the runtime type and unwrap delegates. For
 * pools, they pick the source named by the Id. They then call the data source or transaction
 * overloads. Data source overloads wrap the work in DS.executeTransaction. Transaction overloads
 * fetch the DSIdDelete or DSPathDelete abstraction and delete only if that lookup is Ok.
 */
package std.datasource;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSPathDelete;

class DSStatic03Delete extends DSStatic02Autogen {

    /**
     * Unlisted handle types fall to the unmatched branch and return unsupportedInstance's error. A
     * pool deletes only when pool.get finds the Id's data source id; otherwise that lookup's error
     * is returned.
     */
    public static Result<None, DSErr> delete(final DSHandle dsGeneral, final Id idDao) {
        return Lang.match(dsGeneral, Lang.unmatched(handler -> unsupportedInstance(dsGeneral)),
                Lang.is(DataSourceTransaction.class, dsTransaction -> delete(dsTransaction, idDao)),
                Lang.is(DelegateDataSourceTransaction.class, delegate -> delete(delegate.getDataSourceTransaction(), idDao)),
                Lang.is(DataSource.class, ds -> delete(ds, idDao)),
                Lang.is(DelegateDataSource.class, delegateDs -> delete(delegateDs.getDataSource(), idDao)),
                Lang.is(DataSourcePool.class, pool -> pool.get(idDao.getDataSourceId()).ifOk(ds -> delete(ds, idDao))),
                Lang.is(DelegateDataSourcePool.class, delegatePool -> delete(delegatePool.getDataSourcePool(), idDao)));
    }

    /**
     * No pool types are matched here, so any handle other than these four gets the
     * unsupported-instance error.
     */
    public static Result<None, DSErr> delete(final DSHandleLocal dsLocal, final Path path) {
        return Lang.match(dsLocal, Lang.unmatched(handler -> unsupportedInstance(dsLocal)),
                Lang.is(DataSourceTransaction.class, dsTransaction -> delete(dsTransaction, path)),
                Lang.is(DelegateDataSourceTransaction.class, delegate -> delete(delegate.getDataSourceTransaction(), path)),
                Lang.is(DataSource.class, ds -> delete(ds, path)),
                Lang.is(DelegateDataSource.class, delegateDs -> delete(delegateDs.getDataSource(), path))
        );
    }

    /**
     * Id deletes run with IsolationLevel.None, while the Path overload below uses Default.
     */
    public static Result<None, DSErr> delete(final DataSource ds, final Id id) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.None, transaction ->
                transaction.getAbstraction(DSIdDelete.class).ifOk(query -> query.delete(id))
        );
    }

    public static Result<None, DSErr> delete(final DataSourceTransaction dsTransaction,
                                             final Id id) {
        // Opens no transaction of its own and runs inside the caller's.
        return dsTransaction.getAbstraction(DSIdDelete.class).ifOk(query -> query.delete(id));
    }

    public static Result<None, DSErr> delete(final DataSourceTransaction dsTransaction,
                                             final Path path) {
        return dsTransaction.getAbstraction(DSPathDelete.class).ifOk(query -> query.delete(path));
    }

    public static Result<None, DSErr> delete(final DataSource ds, final Path path) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, transaction ->
                transaction.getAbstraction(DSPathDelete.class).ifOk(query -> query.delete(path))
        );
    }

}
