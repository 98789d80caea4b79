package std.datasource.abstractions.ds;

/**
 * Marks a data source whose ids are its paths, so an id is made from a path without a query.
 */
public interface DSPathId {
}
