package std.datasource.implementations;

/**
 * Placeholder for RetryOnError for VFS datasources
 */
public class VFSRetryOnError {
}
