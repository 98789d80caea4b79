package std.datasource;

/**
 * Anything the static DS functions can work on: a data source, a transaction, a pool, or a
 * delegate of one of them.
 */
public interface DSHandle {
}
