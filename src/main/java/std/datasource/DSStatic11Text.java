/*
 * Static helpers read and write whole strings through a data source's id- or path-addressed
 * abstractions, decoding and encoding with a named charset. The UTF-8 methods pass a fixed charset
 * name to readText or writeText. The DataSource overloads wrap the same call in
 * DS.executeTransaction, using IsolationLevel.None for the read and Default for the writes. Each
 * text method first asks the transaction for the abstraction it needs and runs its stream callback
 * only if that lookup succeeds. Null content deletes the entry instead of writing it.
 */
package std.datasource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;

class DSStatic11Text extends DSStatic10Bytes {

	// -------------------------------------------------------------------------
	// UTF-8 text

	public static Result<String, DSErr> readUTF8(DataSourceTransaction transaction, Id id) {
		return readText(transaction, id, "UTF-8");
	}

	public static Result<String, DSErr> readUTF8(DataSourceTransaction transaction, Path path) {
		return readText(transaction, path, "UTF-8");
	}

	public static Result<String, DSErr> readUTF8(DataSource source, Path path) {
		return DS.executeTransaction(source, DataSource.IsolationLevel.None, t -> readText(t, path, "UTF-8"));
	}

	public static Result<None, DSErr> writeUTF8(DataSourceTransaction transaction, Id id, String content) {
		return writeText(transaction, id, "UTF-8", content);
	}

	public static Result<None, DSErr> writeUTF8(DataSourceTransaction transaction, Path path, String content) {
		return writeText(transaction, path, "UTF-8", content);
	}

	public static Result<None, DSErr> writeUTF8(DataSource source, Id id, String content) {
		return DS.executeTransaction(source, DataSource.IsolationLevel.Default,
				t -> writeText(t, id, "UTF-8", content));
	}

	public static Result<None, DSErr> writeUTF8(DataSource source, Path path, String content) {
		return DS.executeTransaction(source, DataSource.IsolationLevel.Default,
				t -> writeText(t, path, "UTF-8", content));
	}

	// -------------------------------------------------------------------------
	// any text

	public static Result<String, DSErr> readText(DataSourceTransaction transaction, Id id, String charset) {
		return transaction.getAbstraction(DSIdRead.class).ifOk(read -> read.read(id, stream -> {
			// InputStreamReader resolves the charset by name and throws
			// UnsupportedEncodingException for an unknown one.
			var reader = new BufferedReader(new InputStreamReader(stream, charset));
			var out = new StringBuilder();
			// Lines are joined with '\n' and the trailing one is dropped, so "a\r\nb" reads back as
			// "a\nb" and "\r\n" line breaks become '\n'.
			while (true) {
				var line = reader.readLine();
				if (line == null)
					break;
				out.append(line);
				out.append("\n");
			}
			// After the loop every non-empty result ends in '\n', so exactly one is trimmed. For
			// example, "a\n\n" yields lines "a" and "", builds "a\n\n" and returns "a\n". An empty
			// stream returns "".
			if (out.length() > 0 && out.charAt(out.length() - 1) == '\n')
				out.setLength(out.length() - 1);
			return Result.ok(out.toString());
		}));
	}

	public static Result<String, DSErr> readText(DataSourceTransaction transaction, Path path, String charset) {
		// Decodes the text the same way as the Id overload.
		return transaction.getAbstraction(DSPathRead.class).ifOk(read -> read.read(path, stream -> {
			var reader = new BufferedReader(new InputStreamReader(stream, charset));
			var out = new StringBuilder();
			while (true) {
				var line = reader.readLine();
				if (line == null)
					break;
				out.append(line);
				out.append('\n');
			}
			// drop the trailing line break
			if (out.length() > 0 && out.charAt(out.length() - 1) == '\n')
				out.setLength(out.length() - 1);
			return Result.ok(out.toString());
		}));
	}

	public static Result<None, DSErr> writeText(DataSourceTransaction transaction, Id id, String charset,
			String content) {
		// Null content never reaches a writer and becomes a delete, so a source without DSIdDelete
		// fails here even if it supports writing.
		if (content == null) {
			return transaction.getAbstraction(DSIdDelete.class).ifOk(del -> del.delete(id));
		}
		return transaction.getAbstraction(DSIdWrite.class).ifOk(write -> write.write(id, stream -> {
			var writer = new BufferedWriter(new OutputStreamWriter(stream, charset));
			// Content is written unchanged, so writing "x\n" and reading it back gives "x", and
			// "\r\n" comes back as "\n".
			writer.write(content);
			// The writer is not closed, so without this flush, text still held in its buffer would
			// never reach the stream.
			writer.flush();
			return Result.none();
		}));
	}

	public static Result<None, DSErr> writeText(DataSourceTransaction transaction, Path path, String charset,
			String content) {
		// Null content deletes through DSPathDelete, just as the Id overload deletes through
		// DSIdDelete.
		if (content == null) {
			return transaction.getAbstraction(DSPathDelete.class).ifOk(del -> del.delete(path));
		}
		return transaction.getAbstraction(DSPathWrite.class).ifOk(write -> write.write(path, stream -> {
			var writer = new BufferedWriter(new OutputStreamWriter(stream, charset));
			writer.write(content);
			writer.flush();
			return Result.none();
		}));
	}

}
