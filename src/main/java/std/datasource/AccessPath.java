/*
 * Declares path-based data-source operations on top of DSHandleLocal. It covers transactions,
 * streamed and whole reads and writes in bytes or UTF-8, hashing, creation, deletion, listing,
 * directory creation, copying and queries. Each method returns a Result that holds either its
 * value or a DSErr.
 */
package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

public interface AccessPath extends DSHandleLocal {
  <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> trx);
  <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> reader);
  <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> writer);
  Result<String, DSErr> readUTF8(Path path);
  Result<byte[], DSErr> readBytes(Path path);
  Result<Long, DSErr> write(Path path, InputStream content);
  Result<None, DSErr> writeBytes(Path path, byte[] content);
  Result<None, DSErr> writeUTF8(Path path, String content);
  Result<String, DSErr> getHash(Path path, HashCalculator.HashAlgorithm algorithm);
  Result<None, DSErr> createEmpty(Path path);
  Result<None, DSErr> delete(Path path);
  Result<DTO, DSErr> get(Path path);
  /**
   * The varargs overloads of get and list also take Field classes to pass along with the path.
   */
  Result<DTO, DSErr> get(Path path, Class<? extends Field> ... fields);
  Result<List<DTO>, DSErr> list(Path path);
  Result<List<DTO>, DSErr> list(Path path, Class<? extends Field> ... fields);
  Result<None, DSErr> mkDirs(Path path);
  /**
   * progressCallback is marked nullable and reports Float values during the copy.
   */
  Result<Long, DSErr> copyBlob(Path source, Path target, @Nullable Progress<Float> progressCallback);
  Result<Long, DSErr> copyDirectory(Path source, Path target, @Nullable Progress<Float> progressCallback);
  Result<List<DTO>, DSErr> query(DSQuery.Query q);
}
