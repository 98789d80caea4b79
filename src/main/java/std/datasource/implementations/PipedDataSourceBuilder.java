package std.datasource.implementations;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;

/**
 * IN and OUT pipe with name-agnostic DataSource
 *
 * <p>A datasource that allows pipping of data both in and out. Use {@link #createPipe(DataSource)} to create a pipe instance
 * around a delegate datasource. Use {@code setId} to override the id of the delegate.
 *
 * <p>Use {@code pipeInField} to replace query inputs from the un-alias-able datasource to the alias-able one.
 *
 * <p>Use {@code pipeOutField()} to controll the external name of fields when coming out of a datasource. Filters would
 * come in with the external names
 *
 * <p>The same system may be used to change the path
 */
public final class PipedDataSourceBuilder {
    private DataSource mDelegate;
    private List<Pipe<?,?>> mIn = new ArrayList<>();
    private List<Pipe<?,?>> mOut = new ArrayList<>();
    private List<Pipe<?,?>> mAbstractions = new ArrayList<>();
    private String mId;

    private PipedDataSourceBuilder(DataSource dataSource) {
        mDelegate = dataSource;
    }

    public static PipedDataSourceBuilder createPipe(DataSource dataSource) {
        return new PipedDataSourceBuilder(dataSource);
    }

    /**
     * Replaces the id of the wrapped data source
     * @param id The id to replace it with. Pass null to use the id of the delegate datasource
     */
    @SuppressWarnings("unused")
    public PipedDataSourceBuilder setId(@Nullable String id) {
        mId = id;
        return this;
    }

    /**
     * Use this to pipe fields for what comes in to the delegate datasource and what filters look like
     * for the outside world
     * @param userFieldName The field name as the APP sees it
     * @param fieldGetter Function that returns the delegate datasource field once it sees the field that the APP sees
     */
    public <T, F extends Field<T>> PipedDataSourceBuilder pipeInField(Class<F> userFieldName, Function<T, T> fieldGetter) {
        //noinspection unchecked
        mIn.add(new Pipe<>(userFieldName, fieldGetter));
        return this;
    }

    /**
     * Use this to pipe fields for what comes out from the actual delegate datasource. It maps the delegate datasource
     * field to what the APP sees as the field it has configured
     * @param userFieldName The field name as the APP sees it
     * @param fieldGetter Function that returns the APP field when it sees the field that the delegate datasource puts out
     */
    public <T, F extends Field<T>> PipedDataSourceBuilder pipeOutField(Class<F> userFieldName, Function<T, T> fieldGetter) {
        //noinspection unchecked
        mOut.add(new Pipe<>(userFieldName, fieldGetter));
        return this;
    }

    /**
     * Use this to replace abstractions that the delegate offers, like a DSQuery
     * @param abstraction The abstraction class to replace
     * @param abstractionConsumer Function that returns the new abstraction from the one the delegate datasource offers
     */
    @SuppressWarnings("UnusedReturnValue")
    public <T> PipedDataSourceBuilder pipeAbstraction(Class<T> abstraction, Function<T, T> abstractionConsumer) {
        mAbstractions.add(new Pipe<>(abstraction, abstractionConsumer));
        return this;
    }

    public DataSource create() {
        // The builder's lists are copied, so later pipe calls on this builder do not change data
        // sources already created.
        return new DelegateConfigurableDataSourceInternal(mId, new ArrayList<>(mIn), new ArrayList<>(mOut), new ArrayList<>
                (mAbstractions), mDelegate);
    }

    /**
     * Holds a type key and the function applied to values of that type; the wildcard lists drop
     * the link between the two type parameters.
     */
    private static class Pipe<F, T> {
        Pipe(Class<F> type, Function<T,T> function) {
            this.type = type;
            this.function = function;
        }

        private Class<F> type;
        private Function<T, T> function;
    }

    static class DelegateConfigurableDataSourceInternal implements DataSource {
        private final String id;
        private final List<Pipe<?, ?>> in;
        private final List<Pipe<?, ?>> out;
        private final List<Pipe<?, ?>> abstractions;
        private final DataSource delegate;

        DelegateConfigurableDataSourceInternal(
                @Nullable String id,
                List<Pipe<?, ?>> in,
                List<Pipe<?, ?>> out,
                List<Pipe<?, ?>> abstractions,
                DataSource delegate
        ) {
            // A null id falls back to the delegate's id, read once here at construction.
            this.id = id == null ? delegate.getId() : id;
            this.in = in;
            this.out = out;
            this.abstractions = abstractions;
            this.delegate = delegate;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transactMethod) {
            // Every transaction from the delegate is wrapped, so callers only see piped
            // abstractions and entries.
            return delegate.execute(isolationLevel, datasourceTransaction ->
                transactMethod.apply(
                        new DelegateConfigurableDataSourceTransactionInternal(this, datasourceTransaction) {
                            @Override
                            public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction1) {
                                // The base class already swaps DSQuery for the piping version, so
                                // abstraction pipes then apply on top of that wrapper.
                                Result<T, DSErr> result = super.getAbstraction(abstraction1);
                                if (result.isOk()) {
                                    return Result.ok(pipeNonDTO(abstraction1, result.get()));
                                }
                                return result;
                            }
                        }
                )
            );
        }

        /**
         * Limit and page size pass through as they are; only the filter is rewritten by the in
         * pipes.
         */
        final DSQuery.Query pipeQuery(DSQuery.Query query) {
            return DSQuery.Query.create(
                    pipeProjection(query.getProjection()),
                    pipeFilter(query.getFilter()),
                    pipeSorting(query.getSorting()),
                    pipeGrouping(query.getGrouping()),
                    query.getLimit(),
                    query.getPageSize()
            );
        }

        // Only basic filter pipping is supported; projection, sorting and grouping pass through unchanged

        private DSQuery.Filter pipeFilter(DSQuery.Filter filter) {
            // In pipes apply in registration order, so a later pipe sees field values already
            // rewritten by earlier ones.
            for (Pipe<?, ?> fieldName : in) {
                filter = filter.replaceAll(fieldName.type, fieldName.function);
            }
            return filter;
        }

        /**
         * Filters are rewritten to delegate names while sorting keeps external names.
         */
        private DSQuery.Sorting pipeSorting(DSQuery.Sorting sorting) {
            return sorting; // sorting is not piped yet
        }

        private DSQuery.Projection pipeProjection(DSQuery.Projection projection) {
            return projection; // projection is not piped yet
        }

        private DSQuery.Grouping pipeGrouping(DSQuery.Grouping grouping) {
            return grouping; // grouping is not piped yet
        }

        final DTO pipeDTO(DTO entry) {
            DTO current = entry;
            // Out pipes apply in registration order, each seeing the DTO produced by the previous
            // one.
            for(Pipe<?,?> fromField : out) {
                // The data source id given here is the wrapper's id, which may differ from the
                // delegate's.
                current = current.replaceFieldValue(getId(), fromField.type, fromField.function);
                // The path is read after each replacement, since a pipe may itself change the path
                // field.
                Path path = current.get(DTPath.class, null);
                // Root is the receiver, so a DTO with no path yields false here and keeps its
                // parent fields.
                if(Path.getRoot().equals(path)) { // a root entry keeps no parent fields
                    current = current.removeField(DTParentPath.class, DTParentId.class);
                }
            }
            return current;
        }

        final <T> T pipeNonDTO(Class<T> abstraction, T value) {
            T current = value;
            for(Pipe<?,?> fromField : abstractions) {
                // Matches only the exact registered class; a pipe registered for a supertype or
                // subtype is not applied.
                if(fromField.type == abstraction) {
                    //noinspection unchecked
                    current = ((Function<T, T>)fromField.function).apply(current);
                }
            }
            return current;
        }
    }

    /**
     * Wraps a delegate transaction; only DSQuery is replaced, every other abstraction is handed
     * straight to the delegate.
     */
    static class DelegateConfigurableDataSourceTransactionInternal implements DataSourceTransaction {
        private final DataSourceTransaction mTransaction;
        final DelegateConfigurableDataSourceInternal mParent;

        public DelegateConfigurableDataSourceTransactionInternal(
                DelegateConfigurableDataSourceInternal parent,
                DataSourceTransaction transaction
        ) {
            mTransaction = transaction;
            mParent = parent;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
            if(abstraction == DSQuery.class) {
                Result<DSQuery, DSErr> superQueryRes = mTransaction.getAbstraction(DSQuery.class);
                if (superQueryRes.hasErr()) {
                    return Result.castErr(superQueryRes);
                }
                DSQuery superQuery = superQueryRes.get();
                DSQuery query = new DSQuery() {
                    @Override
                    public Result<Capabilities, DSErr> getCapabilities() {

                        return superQuery.getCapabilities();
                    }

                    @Override
                    public <T> Result<T, DSErr> withEntries(
                            Query query,
                            Function<Result<T, DSErr>, Iterator<DTO>> collector
                    ) {
                        // Pipes every entry coming out of the delegate query, also after revalidation
                        class MyPipingDelegateIterator extends DelegateConfigurableIterator<DTO> {
                            public MyPipingDelegateIterator(Iterator<DTO> iterator) {
                                super(iterator);
                            }

                            @Override
                            public Result<DTO, DSErr> getCurrent() {
                                Result<DTO, DSErr> current = super.getCurrent();
                                if (current.isOk()) {
                                    return Result.ok(mParent.pipeDTO(current.get()));
                                }
                                return current;
                            }

                            @Override
                            public Result<Iterator<DTO>, DSErr> revalidate() {
                                // The revalidated iterator is wrapped again so entries keep being
                                // piped after revalidation.
                                return super.revalidate().ifOk(sup -> {
                                    return Result.ok(new MyPipingDelegateIterator(sup));
                                });
                            }
                        }

                        // The query is piped inward before it reaches the delegate, and each entry
                        // is piped outward as the collector reads it.
                        return superQuery.withEntries(
                                mParent.pipeQuery(query),
                                iterator -> collector.apply(new MyPipingDelegateIterator(iterator))
                        );
                    }
                };
                return Result.ok((T) query);
            }
            return mTransaction.getAbstraction(abstraction);
        }
    }

    /**
     * Passes every call through to the delegate; subclasses override single methods to change
     * results.
     */
    static class DelegateConfigurableIterator<T> implements Iterator<T> {

        private final Iterator<T> mDelegate;
        public DelegateConfigurableIterator(Iterator<T> delegate) {
            mDelegate = delegate;
        }
        @Override
        public Result<T, DSErr> getCurrent() {
            return mDelegate.getCurrent();
        }

        @Override
        public Result<Long, DSErr> getSizeHint() {
            return mDelegate.getSizeHint();
        }

        @Override
        public Result<Long, DSErr> move(long ammount) {
            return mDelegate.move(ammount);
        }

        @Override
        public Result<Iterator<T>, DSErr> revalidate() {
            Result<Iterator<T>, DSErr> result = mDelegate.revalidate();
            if (result.hasErr()) {
                // Re-wraps only the error; an ok result is wrapped in a new delegating iterator.
                return Result.castErr(result);
            }
            return Result.ok(new DelegateConfigurableIterator<>(result.get()));
        }
    }
}
