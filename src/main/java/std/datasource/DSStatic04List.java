/*
 * Lists the entries of a data source and searches its directory trees for files that match given
 * targets. The overloads that take a handle check its runtime type and pass it on to the
 * transaction, data source or pool versions. The transaction versions run a children query and
 * read its iterator one row at a time into a list. listRecursive walks path children depth-first
 * into a list owned by the caller. locateBlobGeneric starts recursiveSearch, which sends directory
 * listings to a background executor while a shared job list has room. Each file that scores above
 * zero for a target goes into a shared map, and a shared flag stops the walk early. The caller
 * polls the job list until it is empty, then orders each target's matches by descending score.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.BinaryFunction;
import std.Callable;
import std.Function;
import std.Lang;
import std.None;
import std.Procedure;
import std.Result;
import std.TypedList;
import std.TypedList.TList1;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DSErr.DSErrType;
import std.datasource.DataSource.IsolationLevel;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQuery.Filter;
import std.datasource.abstractions.ds.DSQuery.ProjectionBuilder;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.Sorting;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Holds only static methods; query and unsupportedInstance are called without a qualifier, so they
 * come from DSStatic03Delete or one of its superclasses.
 */
class DSStatic04List extends DSStatic03Delete {

    
    // ############################################################################################
    // ## List
    
    /** List direct children
     * 
     * Not for recursive lookup */
    public static Result<List<DTO>, DSErr> list(DSHandle dataSource, Id parentId)
    {
        // Unwraps each delegate and lists its inner transaction, data source or pool. A handle of
        // any other type gets the error from unsupportedInstance.
        return Lang.match(
                dataSource,
                Lang.unmatched(value -> unsupportedInstance(dataSource)),
               
                Lang.is(DataSourceTransaction.class,
                        instance -> list(instance, parentId)),
                
                Lang.is(DelegateDataSourceTransaction.class,
                        wrapper -> list(wrapper.getDataSourceTransaction(), parentId)),
                
                Lang.is(DataSource.class,
                        instance -> list(instance, parentId)),
                
                Lang.is(DelegateDataSource.class,
                        wrapper -> list(wrapper.getDataSource(), parentId)),
                
                Lang.is(DataSourcePool.class, 
                        pool -> list(pool, parentId)),
                
                Lang.is(DelegateDataSourcePool.class,
                        wrapper -> list(wrapper.getDataSourcePool(), parentId)));
    }
    
    /** List using path-based lookup */ public static Result<List<DTO>, DSErr> list(DSHandleLocal dataSource, Path parentPath)
    {
        // Only transactions, data sources and their delegates are matched here, so a pool handle
        // falls through to unsupportedInstance.
        return Lang.match(
                dataSource,
                Lang.unmatched(value -> unsupportedInstance(dataSource)),
               
                Lang.is(DataSourceTransaction.class,
                        instance -> list(instance, parentPath)),
                
                Lang.is(DelegateDataSourceTransaction.class,
                        wrapper -> list(wrapper.getDataSourceTransaction(), parentPath)),
                
                Lang.is(DataSource.class,
                        instance -> list(instance, parentPath)),
                
                Lang.is(DelegateDataSource.class,
                        wrapper -> list(wrapper.getDataSource(), parentPath)));        
    }
    
    /** List using raw query */ public static Result<List<DTO>, DSErr> list(DataSourceTransaction dataSource, Query query)
    {
        // query hands the open iterator to this callback. move(1) reports how many rows it
        // advanced, and a count of zero or less means the rows are used up.
        return query(dataSource, query, iterator -> 
        {
            var result = new ArrayList<DTO>();
            
            for (;;)
            {
                var move = iterator.move(1);
            
                // A move error is returned; the loop ends when the cursor cannot advance.
                if (!move.isOk()) return Result.err(move.getErr());
                if (move.get() <= 0) break;
            
                var item = iterator.getCurrent();
                
                if (item.isOk()) result.add(item.get()); else return Result.err(item);
            }
            
            return Result.ok(result);
        });
    }
    
    /**
     * Builds a children-by-id query that selects all fields and reuses the raw-query overload
     * inside the given transaction.
     */
    public static Result<List<DTO>, DSErr> list(DataSourceTransaction dataSource, Id parentId) 
    {
        return list(dataSource, Queries
                .getMaster(QueryByFilterIdChildren.class)
                .create(ProjectionBuilder.all(), parentId));
    }
    
    public static Result<List<DTO>, DSErr> list(DataSource dataSource, Query query)
    {
        // Opens a transaction with Default isolation, runs the query in it and returns the listing
        // from that transaction.
        return DS.executeTransaction(dataSource, IsolationLevel.Default, tx -> 
        {
            return list(tx, query);
        });
    }
    
    public static Result<List<DTO>, DSErr> list(DataSourcePool dataSourcePool, Id id)
    {
        // The same id is used both to choose the pool's data source and as the parent to list. If
        // the pool has no source for it, the result is ResourceNotFound.
        return dataSourcePool.getDataSource(id).isPresent() 
                        ? list(dataSourcePool.getDataSource(id).get(), id)
                        : Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    }
    
    public static Result<List<DTO>, DSErr> list(DataSource dataSource, Id id)
    {
        // Queries the data source directly instead of opening a transaction first, and reads rows
        // the same way as the transaction overload.
        return query(dataSource, Queries
            .getMaster(QueryByFilterIdChildren.class)
            .create(ProjectionBuilder.all(), id), iterator -> 
        {
            var result = new ArrayList<DTO>();
            
            for (;;)
            {
                var move = iterator.move(1);
            
                if (!move.isOk()) return Result.err(move.getErr());
                if (move.get() <= 0) break;
            
                var item = iterator.getCurrent();
                
                if (item.isOk()) result.add(item.get()); else return Result.castErr(item);
            }
            
            return Result.ok(result);
        });
    }
    
    public static Result<List<DTO>, DSErr> list(DataSource dataSource, Path path)
    {
        // The path overload runs under IsolationLevel.None, while the raw-query overload uses
        // Default.
        return DS.executeTransaction(dataSource, IsolationLevel.None, tx -> list(tx, path));
    }
    
    public static Result<List<DTO>, DSErr> list(DataSourceTransaction dataSource, Path path)
    {
        return query(dataSource, Queries
            .getMaster(QueryByFilterPathChildren.class)
            .create(ProjectionBuilder.all(), path), iterator -> 
        {
            var result = new ArrayList<DTO>();
            
            for (;;)
            {
                var move = iterator.move(1);
            
                if (!move.isOk()) return Result.err(move.getErr());
                if (move.get() <= 0) break;
            
                var item = iterator.getCurrent();
                
                if (item.isOk()) result.add(item.get()); else return Result.castErr(item);
            }
            
            return Result.ok(result);
        });
    }
    
    /**
     * Appends into pathResult, which belongs to the caller. A directory is added only after
     * everything below it, so children come before their parent. Nested queries reuse the same
     * transaction while the outer iterator is still open. If an error occurs, the entries already
     * appended stay in the list.
     */
    public static Result<None, DSErr> listRecursive(DataSourceTransaction dataSource, Path path, List<DTO> pathResult) 
    {
        return query(dataSource, Queries
            .getMaster(QueryByFilterPathChildren.class)
            .create(ProjectionBuilder.all(), path), iterator -> 
        {
            for (;;)
            {
                var move = iterator.move(1);
            
                if (!move.isOk()) return Result.err(move.getErr());
                if (move.get() <= 0) break;
            
                var item = iterator.getCurrent();
                
                if (item.isOk()) 
                {
                    // Assumes every entry carries a DTEntryType field, because get() is called
                    // without checking for an error.
                    if (item.get().getAbstraction(DTEntryType.class).get().getValue() == EntryType.Directory) 
                    {
                        // Errors from the nested listing are passed back to the caller.
                        var nested = listRecursive(dataSource, item.get().getAbstraction(DTPath.class).get().getValue(), pathResult);
                        if (nested.hasErr()) return Result.err(nested.getErr());
                    }
                    
                    pathResult.add(item.get()); 
                }
                else return Result.castErr(item);
            }
            
            return Result.none();
        });
    }
    
    /**
     * Passes each row to consumer. An item error of type NoData ends the walk normally. Other item
     * errors abort only when whenError.needToFail says so; otherwise that row is skipped and the
     * cursor moves on. A failed move also returns its error only if needToFail agrees, and any
     * other failed or empty move simply ends the loop with none.
     */
    public static <T> Result<None, DSErr> forEach(WhenError whenError, Iterator<T> iterator, Procedure<T> consumer)
    {
        for(;;)
        {
            var move = iterator.move(1);

            if (move.isOk() && move.get() > 0)
            {
                var item = iterator.getCurrent();

                if (item.isOk()) 
                {
                    consumer.apply(item.get());
                    
                    continue;
                }
                else if (item.getErr().getType() == DSErrType.NoData) break;

                if (whenError.needToFail(item.getErr().getType())) return Result.err(item.getErr());
            }
            else 
            {
                if (move.hasErr() && whenError.needToFail(move.getErr().getType())) 
                    return Result.err(move.getErr());
                
                break;
            }
        }
    
        return Result.none();
    }
    
    public static <R, T0 extends Field> Result<R, DSErr> getPathChildren(
            DataSource dataSource,
            Path absolutePath,
            Class<T0> t0c,
            Function<Result<R, DSErr>, Iterable<TList1<T0>>> transformer)
    {
        // Uses the defaults: fail on any error, a buffer length of 0, no extra filter and no
        // sorting.
        return getPathChildren(dataSource, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), absolutePath, t0c, transformer);
    }
    
    public static <R, T0 extends Field> Result<R, DSErr> getPathChildren(
            DataSource dataSource,
            WhenError whenError, long bufferLen, Filter filtr, Sorting sorting,
            Path absolutePath,
            Class<T0> t0c,
            Function<Result<R, DSErr>, Iterable<TList1<T0>>> transformer)
    {
        // Selects only the t0c field and restricts rows to those whose DTParentPath equals
        // absolutePath, joined with the caller's filter.
        var query = DS.query(
                dataSource,
                Query.create(
                    DSQuery.ProjectionBuilder.declare()
                        .select(t0c)
                        .finish(),
                    DSQuery.FilterBuilder.declare()
                        .where(DTParentPath.class).is(absolutePath)
                        .concat(filtr)
                        .finish(),
                    sorting),
                iterator ->
        {
            // The cursor moves bufferLen rows in one step. The draining iterator is used only when
            // the reported count equals bufferLen exactly; any other count gives the transformer
            // an empty list. A move error is returned only if whenError treats its type as fatal,
            // otherwise the transformer also gets an empty list.
            var move = iterator.move(bufferLen);

            if (move.isOk())
            {
                if (move.get() != bufferLen) return transformer.apply(new ArrayList<>(0));
                else return transformer.apply(new DrainingIterator<>(whenError, iterator, item -> abstractionAsList(t0c, item)));
            }
            else if (whenError.needToFail(move.getErr().getType())) return Result.err(move);
            else return transformer.apply(new ArrayList<>(0));
        });

        return query;
    }

    /**
     * Turns one row into a single-element typed list holding the requested field, or passes on the
     * error from looking that field up.
     */
    private static <T0> Result<TList1<T0>, DSErr> abstractionAsList(Class<T0> class1, DTO item)
    {
        if (item.getAbstraction(class1).hasErr()) return Result.err(item.getAbstraction(class1).getErr());
        else return Result.ok(TypedList.create(item.getAbstraction(class1).get()));
    }
    
    /**
     * sequence gives each call a unique job id. jobs holds the ids of calls queued on the executor
     * and is guarded by its own monitor. errorFlag stops all pending work, whether set because of
     * an error or because enough matches were found. Listing errors are collected in errors
     * instead of being returned.
     */
    protected static void recursiveSearch(
            BlobSearchConfig config,
            Executor executor,
            AtomicInteger sequence,
            List<Integer> jobs,
            DataSource ds,
            Id parentId,
            List<DTO> targets,
            AtomicBoolean errorFlag,
            Map<DTO, List<DTO>> values,
            List<DSErr> errors)
    {
        var jobId = sequence.incrementAndGet();
        
        var useTP = false;
        
        // Run on the executor while the job queue has room, otherwise inline
        synchronized (jobs)
        {
            // The size check and the add happen under one lock, so two threads cannot both take
            // the last free slot.
            useTP = jobs.size() < config.MAX_JOBS_IN_QUEUE;
            
            if (useTP) jobs.add(jobId);
        }        

        Callable procedure = () ->
        {
            try
            {
                // Checked before listing, so queued jobs that start after the flag is set do no
                // work.
                if (errorFlag.get()) return Result.none();

                var list = DS.list(ds, parentId);

                // A failed listing is recorded and only this subtree is skipped; the other
                // branches keep searching.
                if (list.hasErr()) 
                {
                    synchronized (errors) 
                    {
                        errors.add(list.getErr());
                    }

                    return Result.none();
                }

                for (var item : list.get())
                {
                    if (errorFlag.get()) break;

                    if (item.get(DTEntryType.class).get().equals(EntryType.Directory))
                    {
                        // Each subdirectory is either queued or searched inline on this thread,
                        // depending on how full the queue is at that moment.
                        recursiveSearch(config, executor, sequence, jobs, ds, item.get(DTId.class).get(), targets, errorFlag, values, errors);
                    }
                    else if (item.get(DTEntryType.class).get().equals(EntryType.Regular))
                    {
                        for (var target : targets)
                        {
                            // Any positive score counts as a match, so one file can be added under
                            // several targets.
                            var score = config.scoreFunction.apply(target, item);

                            if (score.intValue() > 0) 
                            {
                                List<DTO> v;

                                synchronized (values) 
                                {
                                    v = values.get(target);
                                    
                                    if (v == null) v = new ArrayList<>(1);
                                    
                                    v.add(item);
                                    
                                    values.put(target, v);
                                    
                                    // Stop searching once every target has MAX_RESULTS matches
                                    var searchDone = false;
                                    
                                    // The search is done only when every target has an entry and
                                    // each has at least MAX_RESULTS matches. For example, with two
                                    // targets and MAX_RESULTS 3, sizes of 3 and 2 keep it going,
                                    // and sizes of 3 and 3 set the flag.
                                    if (values.size() == targets.size()) 
                                    {
                                        searchDone = true;

                                        for (var value : values.values())
                                        {
                                            if (value.size() < config.MAX_RESULTS) 
                                            {
                                                searchDone = false;

                                                break;
                                            }
                                        }
                                    }
                                    
                                    if (searchDone) errorFlag.set(true);
                                }
                            }
                        }
                    }
                }

                return Result.none();
            }
            finally
            {
                synchronized (jobs)
                {
                    // Removes the id by object value; remove(int) would treat jobId as an index.
                    // Doing this in finally keeps the polling loop in locateBlobGeneric from
                    // waiting forever when a job throws. For inline calls the id was never added,
                    // so the remove changes nothing.
                    jobs.remove(new Integer(jobId));
                }
            }
        };

        // A queued task runs on its own. An inline call blocks until its whole subtree has been
        // searched, except for any subdirectories that it queued in turn.
        if (useTP) 
        {
            Task.create(executor, procedure);
        }
        else
        {
            procedure.call();
        }
    }
    
    public static Result<Map<DTO, List<DTO>>, DSErr> locateBlobGeneric(DataSource dataSource, Id root, List<DTO> targets, BlobSearchConfig config)
    {
        var jobs = new ArrayList<Integer>(128);
        // Keys are ordered by DTId, so two target objects with the same id share one entry.
        var values = new TreeMap<DTO, List<DTO>>(new Comparator<DTO>()
        {
            @Override
            public int compare(DTO o1, DTO o2)
            {
                return o1.get(DTId.class).get().compareTo(o2.get(DTId.class).get());
            }
        });
        var errors = new ArrayList<DSErr>();
        var errorFlag = new AtomicBoolean(false);
        
        recursiveSearch(config, Exec.inLimitedBackground(), new AtomicInteger(0), jobs, dataSource, root, targets, errorFlag, values, errors);

        // Polls every 200 ms until no queued job is left.
        for (;;)
        {
            var isEmpty = false;
            
            synchronized (jobs)
            {
                isEmpty = jobs.isEmpty();
            }
            
            if (isEmpty) break;
            
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                // Setting the flag makes jobs that are still running stop early before the
                // interrupt error is returned.
                errorFlag.set(true);
                
                return Result.err(DSErr.auto(e));
            }
        }
        
        // Pairs each match with its score so that sorting compares stored numbers.
        class DtoDom
        {
            public DtoDom(DTO dto, int score)
            {
                this.dto = dto;
                this.score = score;
            }

            DTO dto;
            int score;
        }
        
        for (var entry : values.entrySet())
        {
            var items = new ArrayList<DtoDom>(entry.getValue().size());
            
            for (var v : entry.getValue())
            {
                items.add(new DtoDom(v, config.scoreFunction.apply(entry.getKey(), v)));
            }
            
            Collections.sort(items, new Comparator<DtoDom>()
            {
                @Override
                public int compare(DtoDom o1, DtoDom o2)
                {
                    // Sorts by descending score. For scores 3 and 1 this returns 1 - 3 = -2, so
                    // the match scoring 3 comes first.
                    return o2.score - o1.score;
                }
            });
            
            // The map's own list is refilled in place, so no new list is put in the map.
            entry.getValue().clear();
            
            for (var item : items)
            {
                entry.getValue().add(item.dto);
            }
        }
        
        for (var target : targets)
        {
            // A target with no matches gets an empty list, so each requested target maps to a
            // list.
            if (values.get(target) == null) values.put(target, new ArrayList<>());
        }
        
        return Result.ok(values);
    }
    
    /**
     * A file earns 1 point when both sizes are positive and equal, and 2 points when the readable
     * names are equal. The same name with a different size scores 2, the same name and size scores
     * 3, and a missing size counts as -1 and so earns no size point.
     */
    protected static BlobSearchConfig blobSearchDefaultConfig()
    {
        // Default scoring

        var scoreFunction = new BinaryFunction<Integer, DTO, DTO>()
        {
            @Override
            public Integer apply(DTO candidate, DTO file)
            {
                var score = 0;
                var candidateSize = (long) candidate.get(DTBlobSize.class, -1l);
                var fileSize = (long) file.get(DTBlobSize.class, -1l);

                if ((candidateSize > 0 && fileSize > 0) && candidateSize == fileSize) score += 1;
                if ((DS.getReadableName(candidate).equals(DS.getReadableName(file)))) score += 2;

                return score;
            }
        };
        
        return new BlobSearchConfig(scoreFunction);
    }

    public static Result<Map<DTO, List<DTO>>, DSErr> locateBlobGeneric(DataSource dataSource, Id root, List<DTO> targets)
    {
        return locateBlobGeneric(dataSource, root, targets, blobSearchDefaultConfig());
    }
    
    public static Result<List<DTO>, DSErr> locateBlobGeneric(DataSource dataSource, Id root, DTO target, BlobSearchConfig config)
    {
        // Wraps the one target in a list, then takes that target's entry from the map, which is
        // filled for every target on success.
        var targets = new ArrayList<DTO>();
        targets.add(target);
        
        var result = locateBlobGeneric(dataSource, root, targets, config);
        
        if (result.hasErr()) return Result.err(result.getErr());
        
        return Result.ok(result.get().get(target));
    }
    
    public static Result<List<DTO>, DSErr> locateBlobGeneric(DataSource dataSource, Id root, DTO target)
    {
        // Runs the single-target search with the default scoring from blobSearchDefaultConfig.
        return locateBlobGeneric(dataSource, root, target, blobSearchDefaultConfig());
    }
    
}
