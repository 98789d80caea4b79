/*
 * Reads single DTOs from data sources by Id or Path, and derives existence checks and a next-entry
 * helper from those reads. The generic handle overloads pick a typed overload by the handle's
 * runtime type and unwrap delegates first. DataSource overloads open a transaction at default
 * isolation and pass it to the transaction overloads. The transaction overloads run a filter query
 * and take the first row. The pool overload checks the pool's cache, then the pool's data source
 * for the id, and writes successful reads back to the cache.
 */
package std.datasource;

import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.implementations.DataSourceCache;

@SuppressWarnings("WeakerAccess")
class DSStatic09Get extends DSStatic08Copy{
    
    /**
     * Each delegate wrapper is unwrapped to its inner transaction, data source or pool and
     * resolved again by the typed overload. Any other handle type yields the unsupportedInstance
     * error instead of throwing.
     */
    public static Result<DTO, DSErr> get(DSHandle source, Id id) {
    	return Lang.match(source, Lang.unmatched(o -> unsupportedInstance(source)),
    		Lang.is(DataSourceTransaction.class, (DataSourceTransaction transaction) -> get(transaction, id)),
    		Lang.is(DelegateDataSourceTransaction.class, (DelegateDataSourceTransaction transaction) -> get(transaction.getDataSourceTransaction(), id)),
    		
    		Lang.is(DataSource.class, (DataSource dataSource) -> get(dataSource, id)),
    		Lang.is(DelegateDataSource.class, (DelegateDataSource dataSource) -> get(dataSource.getDataSource(), id)),
    		
    		Lang.is(DataSourcePool.class, (DataSourcePool dataSource) -> get(dataSource, id)),
    		Lang.is(DelegateDataSourcePool.class, (DelegateDataSourcePool dsPool) -> get(dsPool.getDataSourcePool(), id))
    	);
    }
    
    /**
     * Only transactions and data sources are matched here, so a pool or pool delegate passed as a
     * handle ends in the unsupportedInstance error.
     */
    public static Result<DTO, DSErr> get(DSHandleLocal source, Path path) {
    	return Lang.match(source, Lang.unmatched(o -> unsupportedInstance(source)),
    		Lang.is(DataSourceTransaction.class, (DataSourceTransaction transaction) -> get(transaction, path)),
    		Lang.is(DelegateDataSourceTransaction.class, (DelegateDataSourceTransaction transaction) -> get(transaction.getDataSourceTransaction(), path)),
    		
    		Lang.is(DataSource.class, (DataSource dataSource) -> get(dataSource, path)),
    		Lang.is(DelegateDataSource.class, (DelegateDataSource dataSource) -> get(dataSource.getDataSource(), path))
    	);
    }
    
	/**
	 * A successful read maps to true, so the fetched DTO is discarded. The path read does not turn
	 * NoData into ResourceNotFound, which is why both error types count as absent here.
	 */
	public static Result<Boolean, DSErr> exists(DataSourceTransaction source, Path path) {
		return get(source, path)
				.ifOk(dto -> Result.ok(true))
				.ifErr(err ->{
					// ResourceNotFound, or NoData from an empty result, means the path is absent;
					// every other error is passed on.
					if(err.getType() == DSErr.DSErrType.ResourceNotFound || err.getType() == DSErr.DSErrType.NoData) return Result.ok(false);
					else return Result.err(err);
				})
				;
	}
    
	/**
	 * Runs the check inside its own default-isolation transaction.
	 */
	public static Result<Boolean, DSErr> exists(DataSource source, Path path) {
		return DS.executeTransaction(source, DataSource.IsolationLevel.Default,
				transaction -> exists(transaction, path));
	}
	
    public static Result<DTO, DSErr> get(DataSourcePool dsPool, Id id) {
    	// check cache first
		Optional<DataSource> cacheDSOpt = dsPool.getCache();
		// A cache miss or cache error is not returned; either one falls through to the pool's data
		// source.
		if(cacheDSOpt.isPresent()) {
			Result<DTO, DSErr> dtoResult = DataSourceCache.getDTO(cacheDSOpt.get(), dsPool, id);
			if(dtoResult.isOk()) return dtoResult;
		}
		
		// The pool resolves which data source owns the id. When none does, ResourceNotFound names
		// the id's data source id.
		Optional<DataSource> dsOpt = dsPool.getDataSource(id);
		if(dsOpt.isPresent()) {
			Result<DTO, DSErr> dtoResult = get(dsOpt.get(), id);
			// The result is cached only when a cache exists and the read succeeded. A failed put
			// is logged and does not change the returned result.
			if(cacheDSOpt.isPresent() && dtoResult.isOk()) {
				// update cache; cache errors are only logged
				DataSourceCache.putDTO(cacheDSOpt.get(), dtoResult.get()).logErr();
			}
			return dtoResult;
		}
		else return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '"+id.getDataSourceId()+"'"));
    }
    
    
    public static Result<DTO, DSErr> get(DataSource dataSource, Id id) {
        return get(dataSource, DSQuery.ProjectionBuilder.all(), id);
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction dsCon, Id id) {
        return get(dsCon, DSQuery.ProjectionBuilder.all(), id);
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction dsCon, DSQuery.Projection projection, Id id) {
    	return query(dsCon, Queries.getMaster(QueryByFilterId.class).create(projection, id), it -> {
    			// Advances the query iterator one step to reach the first matching row. An error
    			// from the move is recast to the DTO result type.
    			Result<Long, DSErr> moved = it.move(1);
    			if(moved.isOk()) {
    				Result<DTO, DSErr> resultDTO = it.getCurrent();
    				if(resultDTO.isOk()) return resultDTO;
    				else {
    					// A NoData error from the current row becomes ResourceNotFound with the
    					// original error wrapped inside it. Other errors pass through unchanged.
    					return Lang.match(resultDTO.getErr(), Lang.unmatched(o -> Result.err(resultDTO.getErr())),
    							// no data means the resource was not found
    							Lang.is(DSErr.class, DSErr.DSErrType.NoData, dsErr -> Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, resultDTO.getErr())))
    					);
    				}
    			}
    			else return Result.castErr(moved);
    		});
    }
    
    public static Result<DTO, DSErr> get(DataSource dataSource, DSQuery.Projection projection, Id id) {
    	return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> get(transaction, projection, id));
    }
    
    public static Result<DTO, DSErr> get(DataSource dataSource, Path path) {
    	return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> get(transaction, path));
    }
    
    public static Result<DTO, DSErr> get(DataSourceTransaction dsCon, Path path) {
        return get(dsCon, DSQuery.ProjectionBuilder.all(), path);
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction dsCon, DSQuery.Projection projection, Path path) {
    	return query(dsCon, Queries.getMaster(QueryByFilterPath.class).create(projection, path), it -> {
    			Result<Long, DSErr> moved = it.move(1);
    			// No NoData translation happens here, so callers of the path read see NoData
    			// directly.
    			if(moved.isOk()) return it.getCurrent();
    			else return Result.castErr(moved);
    		});
    }
    
    public static Result<DTO, DSErr> get(DataSource dataSource, DSQuery.Projection projection, Path path) {
    	return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default,
				transaction -> get(transaction, projection, path));
    }
    
    /**
     * move(1) reports a count. For example, ok(1) returns the current DTO, an error is passed on,
     * and ok(0) on an exhausted iterator gives NoData with "no entries in iterator".
     */
    public static Result<DTO, DSErr> getNextEntry(Iterator<DTO> dataStream) {
        Result<Long,DSErr> result = dataStream.move(1);
        if(result.isOk()&&result.get()>0) {
            return dataStream.getCurrent();
        } else if(result.hasErr()){
            return Result.err(result);
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.NoData, "no entries in iterator"));
        }
    }
}
