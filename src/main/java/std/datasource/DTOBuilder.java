/*
 * Gathers typed fields for one data source id into a DTO; put calls chain.
 */
package std.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import std.Result;
import std.datasource.abstractions.dao.Field;

/**
 * Collects the fields of a DTO.
 */
public final class DTOBuilder {
    private final String mDataSourceId;
    private final Map<Class<?>, Result<? extends Field<?>, Throwable>> mFields = new LinkedHashMap<>();

    private DTOBuilder(String dataSourceId) {
        mDataSourceId = dataSourceId;
    }

    public static DTOBuilder define(String dataSourceId) {
        return new DTOBuilder(dataSourceId);
    }

    public <F extends Field<?>> DTOBuilder put(Class<F> type, F field) {
        // Keyed by class: putting a type again replaces its field but keeps its first position.
        mFields.put(type, Result.ok(field));
        return this;
    }

    public DTO create() {
        // Hands over a copy, so later puts leave an already created DTO's map alone.
        return new DTO(mDataSourceId, new LinkedHashMap<>(mFields));
    }
}
