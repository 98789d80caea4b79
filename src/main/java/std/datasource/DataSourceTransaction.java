package std.datasource;

import std.Result;

/**
 * A unit of work on a data source, which offers its abstractions (DSQuery, DSPathRead, ...).
 */
public interface DataSourceTransaction extends DSHandleLocal {
    /**
     * The abstraction of the given type, or an error when the data source does not offer it.
     */
    <T> Result<T, DSErr> getAbstraction(Class<T> clazz);
}
