package com.amazon.sdk.internal.bootstrapper.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * Represents a record of AmazonLibraryModel.
 * <p>
 * Instead of hard coding field names and types, this implementation acts
 * on an internal map of values.
 */
public class AmazonLibraryMetadata {

	/**
	 * Row values keyed by column name; equality and hashing both derive from this map.
	 */
	final ContentValues mValues;

	public static AmazonLibraryMetadata newInstance(Cursor cursor) {
		// Zero rows and multiple rows are both rejected, so the caller must narrow the query to
		// one library first.
		if (cursor.getCount() != 1)
			throw new IllegalArgumentException("cursor must contain only a single row. "
					+ "rows found: " + cursor.getCount());

		// A fresh cursor sits before the first row, so it must be moved before the row is copied.
		cursor.moveToFirst();

		final ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);

		return new AmazonLibraryMetadata(values);
	}

	private AmazonLibraryMetadata(ContentValues values) {
		if (values == null) {
			throw new IllegalArgumentException("values may not be null");
		}

		mValues = values;
	}

	/**
	 * The path to the local file where the library is stored.
	 * @return <code>String</code> fullPath
	 */
	public String getPath() {
		return mValues.getAsString(AmazonLibraryModel.COLUMN_NAME_FILE_PATH);
	}

	/**
	 * The path to the local file where the generated optimized dex file
	 * of the library is stored.
	 * @return <code>String</code> fullPath
	 */
	public String getOptimizedPath() {
		return getOdexPathFromDexPath(getPath());
	}

	/**
	 * Gives the path of the optimized file associated with the dex file
	 *
	 * @param dexPath Full absolute path to the dex file
	 * @return The absolute path to where the optimized dex file will go
	 */
	public static String getOdexPathFromDexPath(final String dexPath) {
		// The optimized file sits beside the dex file, for example "/data/lib.jar" gives
		// "/data/lib.jar.odex".
		return dexPath + ".odex";
	}

	/**
	 * @return <code>true</code> if the library contains resources the bootstrapper needs loaded.
	 * <code>false</code> otherwise.
	 */
	public boolean shouldExportResources() {
		// A missing column yields null here and unboxing it throws; any non-zero value counts as
		// true.
		final boolean shouldExport = mValues.getAsInteger(AmazonLibraryModel.COLUMN_NAME_EXPORT_RESOURCES) != 0;
		return shouldExport;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AmazonLibraryMetadata)) {
			// Non-metadata objects fall back to identity comparison, which is false for any other
			// object.
			return super.equals(o);
		}

		return mValues.equals(((AmazonLibraryMetadata) o).mValues);
	}

	@Override
	public int hashCode() {
		return mValues.hashCode();
	}

}
