package std.datasource;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Lang;
import std.Result;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * Static write helpers for data source handles. Each one routes a write, by id or by path, to the
 * matching write abstraction, and reports failures as a DSErr result rather than an exception.
 */
class DSStatic07Write extends DSStatic06Read {

    /**
     * Writes to a given data handle provided by the given input stream and returns the number of affected resources.
     * @param dataSourceHandle The data handle.
     * Supported handle types are data source pools, data sources and data source transactions.
     * @param id The id pointing to the location to write to.
     * @param inputStream The input stream providing the data to write.
     * @return On success, the number of affected locations or an error.
     */
    public static Result<Long, DSErr> write(DSHandle dataSourceHandle, Id id, InputStream inputStream) {
        // Delegate handles are unwrapped to the handle they wrap and dispatched again, so each
        // delegate behaves like its target. Any handle type not listed falls through to the
        // unmatched branch and yields an unsupported-instance error instead of throwing.
        return Lang.match(dataSourceHandle, Lang.unmatched(handle -> unsupportedInstance(dataSourceHandle)),
            Lang.is(DataSourceTransaction.class, handle -> write(handle, id, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream)))),
            Lang.is(DelegateDataSourceTransaction.class, handle -> write(handle.getDataSourceTransaction(), id, inputStream)),
            Lang.is(DataSource.class, handle -> write(handle, id, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream)))),
            Lang.is(DelegateDataSource.class, handle -> write(handle.getDataSource(), id, inputStream)),
            Lang.is(DataSourcePool.class, handle -> write(handle, id, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream)))),
            Lang.is(DelegateDataSourcePool.class, handle -> write(handle.getDataSourcePool(), id, inputStream))
        );
    }

    /**
     * Writes to a given dataSource provided by the given input stream and returns the number of affected resources.
     * @param dataSourceHandle The dataSource.
     * Supported handle types are data sources and data source transactions.
     * @param path The path to write to.
     * @param inputStream The input stream providing the data to write.
     * @return On success, the number of affected resources or an error message.
     */
    public static Result<Long, DSErr> write(DSHandle dataSourceHandle, Path path, InputStream inputStream) {
        // Unlike the id variant, pools are not accepted here: a path carries no data source id to
        // pick a pool member with, so a pool handle ends in the unsupported-instance error.
        return Lang.match(dataSourceHandle, Lang.unmatched(handle -> unsupportedInstance(dataSourceHandle)),
            Lang.is(DataSourceTransaction.class, handle -> write(handle, path, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream)))),
            Lang.is(DelegateDataSourceTransaction.class, handle -> write(handle.getDataSourceTransaction(), path, inputStream)),
            Lang.is(DataSource.class, handle -> write(handle, path, inputStream)),
            Lang.is(DelegateDataSource.class, handle -> write(handle.getDataSource(), path, inputStream))
        );
    }

    /**
     * Writes to a given data handle using the given writing function.
     * The function will be called with an output stream.
     * Returns the value returned by the given function on success or an error message.
     * @param dataSourceHandle The data handle.
     * @param id The id pointing to the location to write to.
     * @param function The function used to write to an output stream.
     * @param <T> The result type.
     * @return On success, the result of the function or an error message.
     */
    public static <T> Result<T, DSErr> write(
            DSHandle dataSourceHandle,
            Id id,
            ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        return Lang.match(dataSourceHandle, Lang.unmatched(handle -> unsupportedInstance(dataSourceHandle)),
            Lang.is(DataSourceTransaction.class, handle -> write(handle, id, function)),
            Lang.is(DelegateDataSourceTransaction.class, handle -> write(handle.getDataSourceTransaction(), id, function)),
            Lang.is(DataSource.class, handle -> write(handle, id, function)),
            Lang.is(DelegateDataSource.class, handle -> write(handle.getDataSource(), id, function)),
            Lang.is(DataSourcePool.class, handle -> write(handle, id, function)),
            Lang.is(DelegateDataSourcePool.class, handle -> write(handle.getDataSourcePool(), id, function))
        );
    }

    /**
     * Writes to a given data handle using the given writing function.
     * The function will be called with an output stream.
     * Returns the value returned by the given function on success or an error message.
     * @param dataSourceHandle The data handle.
     * @param path The path to write to.
     * @param function The function used to write to an output stream.
     * @param <T> The result type.
     * @return On success, the result of the function or an error message.
     */
    public static <T> Result<T, DSErr> write(
            DSHandle dataSourceHandle,
            Path path,
            ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        return Lang.match(dataSourceHandle, Lang.unmatched(handle -> unsupportedInstance(dataSourceHandle)),
            Lang.is(DataSourceTransaction.class, handle -> write(handle, path, function)),
            Lang.is(DelegateDataSourceTransaction.class, handle -> write(handle.getDataSourceTransaction(), path, function)),
            Lang.is(DataSource.class, handle -> write(handle, path, function)),
            Lang.is(DelegateDataSource.class, handle -> write(handle.getDataSource(), path, function))
        );
    }

    /**
     * Touches the location pointed to by the given path.
     * Returns the number of affected locations on success or an error message.
     * @param local The local data handle.
     * @param path The path pointing to the location to touch.
     * @return On success, the number of affected locations or an error message.
     */
    public static Result<Long, DSErr> touch(DSHandleLocal local, Path path) {
        // Touching is a write of zero bytes, so it goes through the same dispatch and transaction
        // rules as any other path write.
        return write(local, path, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Touches the location pointed to by the given id.
     * Returns the number of affected locations on success or an error message.
     * @param dataSourceHandle The data handle.
     * @param id The id pointing to the location to touch.
     * @return On success, the number of affected locations or an error message.
     */
    public static Result<Long, DSErr> touch(DSHandle dataSourceHandle, Id id) {
        // Same as the path variant, but through the id dispatch, so pools are accepted as well.
        return write(dataSourceHandle, id, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The input stream is read to its end inside the transaction but is not closed here, so the
     * caller keeps ownership of it. The value from Streams.transfer becomes the returned count.
     */
    public static Result<Long, DSErr> write(DataSource dataSource, Path path, InputStream inputStream) {
        return DS.executeTransaction(
            dataSource,
            DataSource.IsolationLevel.Default,
            handle -> handle.getAbstraction(DSPathWrite.class)
                .ifOk(abstraction -> abstraction.write(path, outputStream -> Result.ok(Streams.transfer(inputStream, outputStream)))));
    }

    public static Result<Long, DSErr> write(DataSource dataSource, DTO dataTransferObject, InputStream inputStream) {
        // The result is untyped, so its error is checked first; the cast to DTPath only happens
        // once the abstraction is known to be present.
        Result dtPath = dataTransferObject.getAbstraction(DTPath.class);
        if (dtPath.hasErr()) {
            return Result.err(dtPath);
        }
        return write(dataSource, ((DTPath) dtPath.get()).getValue(), inputStream);
    }

    /**
     * Runs inside the caller's transaction and opens none of its own, so committing or rolling
     * back the write is left to whoever owns the transaction.
     */
    public static <T> Result<T, DSErr> write(
            DataSourceTransaction dataSourceTransaction,
            Id id,
            ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        return dataSourceTransaction.getAbstraction(DSIdWrite.class)
            .ifOk(abstraction -> abstraction.write(id, function));
    }

    /**
     * Like the id variant, this joins the given transaction. A missing path-write abstraction
     * comes back as an error before the function runs.
     */
    public static <T> Result<T, DSErr> write(
            DataSourceTransaction dataSourceTransaction,
            Path path,
            ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        return dataSourceTransaction.getAbstraction(DSPathWrite.class)
            .ifOk(abstraction -> abstraction.write(path, function));
    }

    public static <T> Result<T, DSErr> write(
            DataSource dataSource,
            Id id,
            ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        // Each call opens a fresh transaction at the default isolation level, so the write is
        // isolated from any other call on the same data source.
        return DS.executeTransaction(
            dataSource,
            DataSource.IsolationLevel.Default,
            handle -> handle.getAbstraction(DSIdWrite.class).ifOk(abstraction -> abstraction.write(id, function)));
    }

    public static <T> Result<T, DSErr> write(
            DataSourcePool dataSourcePool,
            Id id,
            ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        // The id names its own data source, which is looked up in the pool first. If that lookup
        // fails, its error is returned and the function is never called.
        return dataSourcePool.get(id.getDataSourceId())
            .ifOk(dataSource -> DS.executeTransaction(
                dataSource,
                DataSource.IsolationLevel.Default,
                handle -> handle.getAbstraction(DSIdWrite.class).ifOk(abstraction -> abstraction.write(id, function))));
    }

    public static <T> Result<T, DSErr> write(
            DataSource dataSource,
            Path path,
            ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> function) {
        // The transaction spans only this one write; several writes made through this overload do
        // not share a transaction.
        return DS.executeTransaction(
            dataSource,
            DataSource.IsolationLevel.Default,
            handle -> handle.getAbstraction(DSPathWrite.class)
                .ifOk(abstraction -> abstraction.write(path, function)));
    }

}
