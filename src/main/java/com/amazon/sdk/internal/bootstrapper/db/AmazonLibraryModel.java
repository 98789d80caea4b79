package com.amazon.sdk.internal.bootstrapper.db;

/**
 * This class defines the constants that help define your SQL and content
 * provider contracts. This class does not need to be instantiated.
 *
 * See {@link AmazonLibraryMetadata} for the model.
 */
public interface AmazonLibraryModel {

	/**
	 * Table read by AmazonLibraryMetadata, one row per library file.
	 */
	public static final String MODEL_TABLE_NAME = "amazon_library";

	// Column names

	/**
	 * The package name of the library associated to the Amazon Application.
	 * <P>
	 * Type: TEXT
	 */
	public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
	/**
	 * The full path to where the library is stored for the given Amazon Application package
	 * <P>
	 * Type: TEXT
	 */
	public static final String COLUMN_NAME_FILE_PATH = "file_path";

	/**
	 * Indicates to the bootstrapper whether or not this library contains resources that should
	 * be exported to the bootstrapper.
	 *
	 * <P>
	 * Type: INTEGER (boolean)
	 */
	public static final String COLUMN_NAME_EXPORT_RESOURCES = "export_resources";

	// SQL SELECTION

	/**
	 *  Uses the package_name selection argument.
	 */
	public static final String PACKAGE_NAME_SELECTION =
			COLUMN_NAME_PACKAGE_NAME + "=?";
}
