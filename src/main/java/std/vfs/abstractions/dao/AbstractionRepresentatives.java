package std.vfs.abstractions.dao;

import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * Useful for directories, to create some sort of image or file preview.
 */
public interface AbstractionRepresentatives {
	/**
	 * limit caps how many representative paths are returned.
	 */
	Result<List<Path>, DSErr> getRepresentatives(int limit);
}
