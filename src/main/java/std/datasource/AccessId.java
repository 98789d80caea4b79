/*
 * Declares data-source operations addressed by an Id: transactions, streamed or whole reads,
 * hashing and queries, each giving its value or a DSErr inside a Result.
 */
package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

public interface AccessId extends DSHandle {
  <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> trx);
  <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> reader);
  Result<byte[], DSErr> readBytes(Id id);
  Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algorithm);
  Result<List<DTO>, DSErr> query(Id id, DSQuery.Query q);
}
