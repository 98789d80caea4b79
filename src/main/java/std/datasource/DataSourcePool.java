package std.datasource;

import java.util.List;

import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;

/**
 * A set of data sources, found by the data source id of an Id. It is an AccessId of its own.
 */
public interface DataSourcePool extends AccessId {
    List<DataSource> getDataSources();

    /**
     * Picks by the data source id inside id; empty when no member has it, unlike get, which
     * reports ResourceNotFound.
     */
    Optional<DataSource> getDataSource(Id id);

    /**
     * The data source of the given id, or a ResourceNotFound error.
     */
    Result<DataSource, DSErr> get(String dataSourceId);

    /**
     * The data source that caches the content of the pool's remote data sources, if any.
     */
    Optional<DataSource> getCache();
}
