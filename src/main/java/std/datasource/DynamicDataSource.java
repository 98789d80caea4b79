package std.datasource;

import std.Function;
import std.Result;

/**
 * A data source whose backing source is requested from an allocator for each transaction and handed back to it afterwards.
 * The id of this data source is the providable id of the allocator.
 */
public final class DynamicDataSource implements DataSource {
    private final DynamicDataSourceAllocator mAllocator;

    public DynamicDataSource(DynamicDataSourceAllocator allocator) {
        mAllocator = allocator;
    }

    @Override public String getId() {
        return mAllocator.getProvidable();
    }

    @Override public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> runnable) {
        // The source is obtained once per call, so a different backing source may serve each
        // transaction.
        Result<DataSource, DSErr> ds = mAllocator.provideSource();
        // On a failed allocation nothing was handed out, so nothing is returned to the allocator.
        if (ds.hasErr()) {
            return Result.castErr(ds);
        }
        // The finally block hands the source back even when the transaction throws, so the
        // allocator never loses an instance it provided.
        try {
            return DS.executeTransaction(ds.get(), isolationLevel, runnable);
        } finally {
            mAllocator.returnSource(ds.get());
        }
    }

    /**
     * Provides the data sources which back a {@link DynamicDataSource}.
     */
    public interface DynamicDataSourceAllocator {
        /**
         * Provides the data source to run a transaction on, or an error if it is currently not available.
         */
        Result<DataSource, DSErr> provideSource();

        /**
         * The id of the data source, which is associated through this allocator.
         */
        String getProvidable();

        /**
         * Called after a transaction has finished with a data source obtained from {@link #provideSource()}.
         *
         * @param dataSource the exact instance provided by this instance but used no longer
         */
        void returnSource(DataSource dataSource);
    }

}
