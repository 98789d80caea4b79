/*
 * Writes a new zip archive through a data source whose id and path writes each append one entry.
 * The constructor creates missing parent folders and opens the target file right away. Every write
 * goes through the one shared ZipOutputStream: it opens an entry, hands the stream to the caller's
 * callback and then closes the entry. The archive is complete only after close or destroy has run.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * expects that path segments are applicable as filenames
 */
public class DSZipFileWrite implements DataSource, Destroyable {

	private final String mId;
	private final FileOutputStream fout;
	private final ZipOutputStream zout;
	private final ZipFileTransaction mTransaction;

	public DSZipFileWrite(String aId, File aFile) throws IOException {
		mId = aId;
		File tmpParentDir = aFile.getParentFile();
		if (tmpParentDir != null && !tmpParentDir.exists()) {
			tmpParentDir.mkdirs();
		}
		// Creates or truncates the target file at once, before any entry is written.
		fout = new FileOutputStream(aFile);
		zout = new ZipOutputStream(fout);
		mTransaction = new ZipFileTransaction();
	}

	public static Result<DataSource, DSErr> write(String aId, File aFile) {
		try {
			return Result.ok(new DSZipFileWrite(aId, aFile));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	@Override
	public void destroy() {
		close();
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel aIsolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> aExecutor) {
		return aExecutor.apply(mTransaction);
	}

	public void close() {
		try {
			// Closing zout finishes the archive; any error is logged, not returned to the caller.
			zout.close();
			fout.close();
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to close: ", e);
		}
	}

	private class ZipFileTransaction implements DataSourceTransaction {

		private final DSIdWrite mDSIdWrite = new DSIdWrite() {

			@Override
			public <Res> Result<Res, DSErr> write(Id aId,
					ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> aWriteFunct) {
				// All segments form the entry name without a leading "/", so an id "a/b" is stored
				// as "a/b", the name under which DSZipFileRead finds it.
				return writeInternal(aId.join("/").substring(1), aWriteFunct);

			}

		};
		private final DSPathWrite mDSPathWrite = new DSPathWrite() {

			@Override
			public <Res> Result<Res, DSErr> write(Path aPath,
					ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> aWriteFunct) {
				// The same rule applies here: all path segments form the entry name.
				return writeInternal(aPath.join("/").substring(1), aWriteFunct);

			}
		};

		private <Res> Result<Res, DSErr> writeInternal(String aPath,
				ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> aWriteFunct) {
			try {
				ZipOutputStream tmpStream = zout;
				// A name already used in this archive makes putNextEntry throw a ZipException,
				// which comes back as a DSErr.
				tmpStream.putNextEntry(new ZipEntry(aPath));
				// The callback gets the zip stream itself and should not close it, or later
				// entries and the final close cannot be written.
				Result<Res, DSErr> tmpRet = aWriteFunct.apply(tmpStream);
				// Runs even when the callback returns an error result, so a partial entry stays in
				// the archive; if an IOException skips this, the next putNextEntry closes the open
				// entry instead.
				tmpStream.closeEntry();
				return tmpRet;
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> Result<T, DSErr> getAbstraction(Class<T> aFeatureId) {
			// Only write abstractions are offered; reading the finished file needs DSZipFileRead.
			if (aFeatureId == DSIdWrite.class) {
				return Result.ok((T) mDSIdWrite);
			}
			if (aFeatureId == DSPathWrite.class) {
				return Result.ok((T) mDSPathWrite);
			}
			return Result.err(DSErr.invalidAbstraction(aFeatureId));
		}

	}

}
