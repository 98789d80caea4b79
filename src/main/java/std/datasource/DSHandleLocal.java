package std.datasource;

/**
 * A handle of one data source, which can therefore be addressed by Path.
 */
public interface DSHandleLocal extends DSHandle {
}
