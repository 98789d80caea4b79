package std.datasource.abstractions.ds;

/**
 * Marks a data source whose content comes over a network, so that reads are worth caching.
 */
public interface DSRemote {
}
