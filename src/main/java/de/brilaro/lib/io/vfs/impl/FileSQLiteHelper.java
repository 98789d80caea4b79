package de.brilaro.lib.io.vfs.impl;

import android.content.Context;

import de.brilaro.lib.sql.BaseSQLiteHelper;

/**
 * The database that backs a {@link VFS_SQLBackedFileSystem}.
 */
public abstract class FileSQLiteHelper extends BaseSQLiteHelper {

	public FileSQLiteHelper(Context context, BaseSQLSettings settings) {
		// Adds nothing to the base; subclasses supply the rest.
		super(context, settings);
	}
}
