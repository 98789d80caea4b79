/*
 * Wraps a data source, a transaction or a pool entry in path-based (AccessPath) or id-based
 * (AccessId) access objects, using static factories and private adapter classes. Each adapter
 * holds one final reference and forwards every operation to the matching static DS helper, passing
 * the wrapped target. Data source adapters open a new transaction with default isolation for
 * execute. Transaction adapters run the action on the transaction they hold, so the work joins it.
 * The pool adapter resolves its data source by the stored id on every call and chains each
 * operation onto that lookup with ifOk.
 */
package std.datasource;

import io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Adds the access-object factories to the chain of static helper classes; the adapters below hold
 * no logic of their own beyond the id check and the query building for field-projected listings.
 */
class DSStatic12Access extends DSStatic11Text {

    /**
     * Each call returns a new adapter; only execute opens a transaction, and all other operations
     * receive the data source itself.
     */
    public static AccessPath access(DataSource ds) {
        return new DSAccessPathDataSource(ds);
    }

    /**
     * The adapter never opens, commits or ends a transaction itself, so the caller keeps ownership
     * of tx and must finish it after use.
     */
    public static AccessPath access(DataSourceTransaction tx) {
        return new DSAccessPathTransaction(tx);
    }

    /**
     * dsId is not checked here; an unknown id shows up only later, as the error result of the pool
     * lookup on each operation.
     */
    public static AccessPath access(DataSourcePool dsp, String dsId) {
        return new DSAccessPathPool(dsp, dsId);
    }

    public static AccessId accessById(DataSource ds) {
        return new DSAccessIdDataSource(ds);
    }

    public static AccessId accessById(DataSourceTransaction tx) {
        return new DSAccessIdTransaction(tx);
    }

    /**
     * The pool is returned as is because it already implements AccessId, so no adapter is needed.
     */
    public static AccessId accessById(DataSourcePool dsp) {
        return dsp;
    }


    /**
     * Id-based access bound to a single transaction; every call runs inside that transaction.
     */
    private static class DSAccessIdTransaction implements AccessId, DelegateDataSourceTransaction {
        private final DataSourceTransaction transaction;

        public DSAccessIdTransaction(DataSourceTransaction transaction) {
            this.transaction = transaction;
        }

        /**
         * Unlike the data source variant, the id is not compared with any data source id here; the
         * action runs directly on the held transaction without a nested transaction.
         */
        @Override
        public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> action) {
            return action.apply(transaction);
        }

        @Override
        public Result<byte[], DSErr> readBytes(Id id) {
            return DS.readBytes(transaction, id);
        }

        @Override
        public <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> action) {
            return DS.read(transaction, id, action);
        }

        @Override
        public Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm hashAlgorithm) {
            return DS.getHash(transaction, id, hashAlgorithm);
        }

        /**
         * The id is not passed on; the query alone decides which records come back.
         */
        @Override
        public Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query) {
            return DS.query(transaction, query);
        }

        @Override
        public DataSourceTransaction getDataSourceTransaction() {
            return transaction;
        }
    }

    /**
     * Id-based access over one data source; only execute checks that the id belongs to this data
     * source.
     */
    private static class DSAccessIdDataSource implements AccessId, DelegateDataSource {
        private final DataSource ds;

        public DSAccessIdDataSource(DataSource ds) {
            this.ds = ds;
        }

        @Override
        public <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> action) {
            // Example: if ds.getId() is "a" and the id carries data source id "b", a
            // ResourceNotFound error naming both values is returned and the action never runs.
            if (!ds.getId().equals(id.getDataSourceId())) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "data source id does not match. Expected " + ds.getId() + " but got " + id.getDataSourceId()));
            }
            // Each successful check opens a fresh transaction with the default isolation level and
            // hands it to the action.
            return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, action);
        }

        /**
         * The read methods pass the full id to DS without the data source id check done in
         * execute.
         */
        @Override
        public Result<byte[], DSErr> readBytes(Id id) {
            return DS.readBytes(ds, id);
        }

        @Override
        public <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> action) {
            return DS.read(ds, id, action);
        }

        @Override
        public Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm hashAlgorithm) {
            return DS.getHash(ds, id, hashAlgorithm);
        }

        /**
         * As in the transaction variant, the id is ignored and only the query is forwarded.
         */
        @Override
        public Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query) {
            return DS.query(ds, query);
        }

        @Override
        public DataSource getDataSource() {
            return ds;
        }
    }

    /**
     * Path-based access to one named data source inside a pool; the data source is resolved again
     * for every operation instead of being cached.
     */
    private static class DSAccessPathPool implements AccessPath, DelegateDataSourcePool {
        private final DataSourcePool ds;
        private final String dsId;

        public DSAccessPathPool(DataSourcePool ds, String dsId) {
            this.ds = ds;
            this.dsId = dsId;
        }

        /**
         * Each operation calls this first, so a failed lookup becomes the result of that operation
         * and the DS helper is not reached through ifOk.
         */
        Result<DataSource, DSErr> getDS() {
            return ds.get(dsId);
        }

        @Override
        public <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> action) {
            // ds1 is the resolved DataSource, kept apart from the field ds, which is the pool;
            // execute opens a new default-isolation transaction on it.
            return getDS().ifOk(ds1 -> DS.executeTransaction(ds1, DataSource.IsolationLevel.Default, action));
        }

        @Override
        public Result<String, DSErr> readUTF8(Path path) {
            return getDS().ifOk(ds1 -> DS.readUTF8(ds1, path));
        }

        @Override
        public Result<None, DSErr> writeUTF8(Path path, String content) {
            return getDS().ifOk(ds1 -> DS.writeUTF8(ds1, path, content));
        }

        @Override
        public Result<None, DSErr> createEmpty(Path path) {
            // An empty entry is created as a write of a zero-length byte array through the same
            // path as writeBytes.
            return getDS().ifOk(ds1 -> DS.writeBytes(ds1, path, new byte[0]));
        }

        @Override
        public Result<None, DSErr> mkDirs(Path path) {
            return getDS().ifOk(ds1 -> DS.mkdirs(ds1, path));
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            return getDS().ifOk(ds1 -> DS.delete(ds1, path));
        }

        @Override
        public Result<byte[], DSErr> readBytes(Path path) {
            return getDS().ifOk(ds1 -> DS.readBytes(ds1, path));
        }

        @Override
        public Result<None, DSErr> writeBytes(Path path, byte[] content) {
            return getDS().ifOk(ds1 -> DS.writeBytes(ds1, path, content));
        }

        @Override
        public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> action) {
            return getDS().ifOk(ds1 -> DS.read(ds1, path, action));
        }

        @Override
        public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> action) {
            return getDS().ifOk(ds1 -> DS.write(ds1, path, action));
        }

        @Override
        public Result<Long, DSErr> write(Path path, InputStream content) {
            // The stream is copied into the output that DS.write opens for path, and the Long
            // result is the value Streams.transfer returns; an IOException from the copy travels
            // through the ExceptionalFunction.
            return getDS().ifOk(ds1 -> DS.write(ds1, path, out -> Result.ok(Streams.transfer(content, out))));
        }

        @Override
        public Result<Long, DSErr> copyDirectory(Path src, Path dest, Progress<Float> progress) {
            // Source and destination are the same resolved data source, so the copy stays within
            // one store.
            return getDS().ifOk(ds1 -> DS.copyDirectory(ds1, src, ds1, dest, progress));
        }

        @Override
        public Result<Long, DSErr> copyBlob(Path src, Path dest, Progress<Float> progress) {
            // Both blobs are addressed in the same resolved data source.
            return getDS().ifOk(ds1 -> DS.copyBlob(ds1, src, ds1, dest));
        }

        @Override
        public Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm hashAlgorithm) {
            return getDS().ifOk(ds1 -> DS.getHash(ds1, path, hashAlgorithm));
        }

        @Override
        public Result<DTO, DSErr> get(Path path) {
            return getDS().ifOk(ds1 -> DS.get(ds1, path));
        }

        @Override
        public Result<DTO, DSErr> get(Path path, Class<? extends Field>... fields) {
            // The field classes become a projection, so the record is fetched with only those
            // fields selected.
            return getDS().ifOk(ds1 -> DS.get(ds1, DSQuery.ProjectionBuilder.select(fields), path));
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path path) {
            return getDS().ifOk(ds1 -> DS.list(ds1, path));
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path path, Class<? extends Field>... fields) {
            // Builds a query that selects the given fields, keeps records whose parent path equals
            // path, and applies no sorting, so it returns the direct children of path in whatever
            // order the store yields.
            return getDS().ifOk(ds1 -> DS.list(ds1, DSQuery.Query.create(DSQuery.ProjectionBuilder.select(fields), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).finish(), DSQuery.SortingBuilder.none())));
        }

        @Override
        public Result<List<DTO>, DSErr> query(DSQuery.Query query) {
            return getDS().ifOk(ds1 -> DS.query(ds1, query));
        }

        @Override
        public DataSourcePool getDataSourcePool() {
            return ds;
        }
    }

    /**
     * Path-based access bound to one transaction; every operation, including execute, works inside
     * that transaction.
     */
    private static class DSAccessPathTransaction implements AccessPath, DelegateDataSourceTransaction {
        private final DataSourceTransaction transaction;

        public DSAccessPathTransaction(DataSourceTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> action) {
            // No new transaction is opened, so the action shares the held transaction and its
            // isolation level with all other calls on this adapter.
            return action.apply(transaction);
        }

        @Override
        public Result<String, DSErr> readUTF8(Path path) {
            return DS.readUTF8(transaction, path);
        }

        @Override
        public Result<None, DSErr> writeUTF8(Path path, String content) {
            return DS.writeUTF8(transaction, path, content);
        }

        @Override
        public Result<None, DSErr> createEmpty(Path path) {
            // A zero-length write stands for creating an empty entry, inside the held transaction.
            return DS.writeBytes(transaction, path, new byte[0]);
        }

        @Override
        public Result<None, DSErr> mkDirs(Path path) {
            return DS.mkdirs(transaction, path);
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            return DS.delete(transaction, path);
        }

        @Override
        public Result<byte[], DSErr> readBytes(Path path) {
            return DS.readBytes(transaction, path);
        }

        @Override
        public Result<None, DSErr> writeBytes(Path path, byte[] content) {
            return DS.writeBytes(transaction, path, content);
        }

        @Override
        public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> action) {
            return DS.read(transaction, path, action);
        }

        @Override
        public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> action) {
            return DS.write(transaction, path, action);
        }

        @Override
        public Result<Long, DSErr> write(Path path, InputStream content) {
            // Same stream copy as the pool variant, but the write happens inside the held
            // transaction.
            return DS.write(transaction, path, out -> Result.ok(Streams.transfer(content, out)));
        }

        @Override
        public Result<Long, DSErr> copyDirectory(Path src, Path dest, Progress<Float> progress) {
            // Both ends use the same transaction, so the copy is part of the caller's unit of
            // work.
            return DS.copyDirectory(transaction, src, transaction, dest, progress);
        }

        @Override
        public Result<Long, DSErr> copyBlob(Path src, Path dest, Progress<Float> progress) {
            return DS.copyBlob(transaction, src, transaction, dest);
        }

        @Override
        public Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm hashAlgorithm) {
            return DS.getHash(transaction, path, hashAlgorithm);
        }

        @Override
        public Result<DTO, DSErr> get(Path path) {
            return DS.get(transaction, path);
        }

        @Override
        public Result<DTO, DSErr> get(Path path, Class<? extends Field>... fields) {
            // The projection limits the fetched record to the listed fields.
            return DS.get(transaction, DSQuery.ProjectionBuilder.select(fields), path);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path path) {
            return DS.list(transaction, path);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path path, Class<? extends Field>... fields) {
            // Same parent-path listing query as the pool variant, run inside the held transaction.
            return DS.list(transaction, DSQuery.Query.create(DSQuery.ProjectionBuilder.select(fields), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).finish(), DSQuery.SortingBuilder.none()));
        }

        @Override
        public Result<List<DTO>, DSErr> query(DSQuery.Query query) {
            return DS.query(transaction, query);
        }

        @Override
        public DataSourceTransaction getDataSourceTransaction() {
            return transaction;
        }
    }

    /**
     * Path-based access directly over one DataSource; apart from execute, each operation hands the
     * data source itself to DS.
     */
    private static class DSAccessPathDataSource implements AccessPath, DelegateDataSource, DSHandleLocal {

        private final DataSource dataSource;

        public DSAccessPathDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> action) {
            // Every call opens its own transaction with the default isolation level, so separate
            // execute calls do not share one.
            return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, action);
        }

        @Override
        public Result<String, DSErr> readUTF8(Path path) {
            return DS.readUTF8(dataSource, path);
        }

        @Override
        public Result<None, DSErr> writeUTF8(Path path, String content) {
            return DS.writeUTF8(dataSource, path, content);
        }

        @Override
        public Result<None, DSErr> createEmpty(Path path) {
            // Creating an empty entry is a write of zero bytes to path.
            return DS.writeBytes(dataSource, path, new byte[0]);
        }

        @Override
        public Result<None, DSErr> mkDirs(Path path) {
            return DS.mkdirs(dataSource, path);
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            return DS.delete(dataSource, path);
        }

        @Override
        public Result<byte[], DSErr> readBytes(Path path) {
            return DS.readBytes(dataSource, path);
        }

        @Override
        public Result<None, DSErr> writeBytes(Path path, byte[] content) {
            return DS.writeBytes(dataSource, path, content);
        }

        @Override
        public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> action) {
            return DS.read(dataSource, path, action);
        }

        @Override
        public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> action) {
            return DS.write(dataSource, path, action);
        }

        @Override
        public Result<Long, DSErr> write(Path path, InputStream content) {
            // The Long result is whatever Streams.transfer returns after copying content into the
            // output opened for path.
            return DS.write(dataSource, path, out -> Result.ok(Streams.transfer(content, out)));
        }

        @Override
        public Result<Long, DSErr> copyDirectory(Path src, Path dest, Progress<Float> progress) {
            // Source and destination both refer to this data source.
            return DS.copyDirectory(dataSource, src, dataSource, dest, progress);
        }

        @Override
        public Result<Long, DSErr> copyBlob(Path src, Path dest, Progress<Float> progress) {
            // Both blobs are addressed in this one data source.
            return DS.copyBlob(dataSource, src, dataSource, dest);
        }

        @Override
        public Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm hashAlgorithm) {
            return DS.getHash(dataSource, path, hashAlgorithm);
        }

        @Override
        public Result<DTO, DSErr> get(Path path) {
            return DS.get(dataSource, path);
        }

        @Override
        public Result<DTO, DSErr> get(Path path, Class<? extends Field>... fields) {
            // Only the fields named by the given classes are selected for the record at path.
            return DS.get(dataSource, DSQuery.ProjectionBuilder.select(fields), path);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path path) {
            return DS.list(dataSource, path);
        }

        @Override
        public Result<List<DTO>, DSErr> list(Path path, Class<? extends Field>... fields) {
            // Lists records whose parent path equals path, with the given fields selected and no
            // sorting applied.
            return DS.list(dataSource, DSQuery.Query.create(DSQuery.ProjectionBuilder.select(fields), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).finish(), DSQuery.SortingBuilder.none()));
        }

        @Override
        public Result<List<DTO>, DSErr> query(DSQuery.Query query) {
            return DS.query(dataSource, query);
        }

        @Override
        public DataSource getDataSource() {
            return dataSource;
        }
    }
}
