package std.datasource.implementations;

/**
 * Placeholder for a cache for VFS
 */
public class VFSCache {
}
