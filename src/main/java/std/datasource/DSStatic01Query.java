/*
 * Static query entry points run a DSQuery against a transaction, a data source or a pool, and a
 * java.util adapter drains a data-source cursor. Each path ends in the transaction's DSQuery
 * abstraction, whose withEntries passes a cursor to a caller-supplied function. The list-returning
 * overloads supply a function that steps the cursor one entry at a time and collects each DTO.
 * DrainingIterator prefetches one converted element ahead, and WhenError decides which error types
 * are skipped and which stop the draining.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.List;

import std.Collections;
import std.Function;
import std.Panic;
import std.Result;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

class DSStatic01Query extends DSStatic00PublicDeclarations {
    public static Result<List<DTO>, DSErr> query(DataSourceTransaction tx, DSQuery.Query query) {
        // Collects DTOs in cursor order; the first error from move or getCurrent discards the
        // partial list.
        return query(tx,query, it->{
            List<DTO> res = new ArrayList<>();
            while(true){
                // The loop stops on the first zero-step move; a failed move is returned as an error.
                Result<Long, DSErr> move = it.move(1);
                if(!move.isOk()) return Result.castErr(move);
                if(move.get() >0){
                    Result<DTO, DSErr> dto = it.getCurrent();
                    if(dto.isOk()) res.add(dto.get());
                    else return Result.castErr(dto);
                }
                else return Result.ok(res);
            }
        });

    }

    public static Result<List<DTO>, DSErr> query(DataSource ds, DSQuery.Query query) {
        // Opens a transaction at Default isolation and runs the collecting overload inside it.
        return DS.executeTransaction(ds,DataSource.IsolationLevel.Default, tx->query(tx,query));
    }

    public static Result<List<DTO>, DSErr> query(DSHandle handle, DSQuery.Query query) {
        if(handle instanceof DataSourceTransaction) return query(((DataSourceTransaction) handle), query);
        else if(handle instanceof DataSource) return query(((DataSource) handle), query);
        else if(handle instanceof DataSourcePool) {
            // Only the first directive whose type is DTId picks a member: the query goes to the
            // data source with the matching id, an unknown id yields an empty list, and a filter
            // with no DTId directive is rejected as QueryNotSupported.
            for (DSQuery.FilterDirective directive : query.getFilter().getDirectives()) {
                if(directive.getType().equals(DTId.class)){
                    final String dataSourceId = ((Id) directive.getValue()).getDataSourceId();
                    for (DataSource dataSource : ((DataSourcePool) handle).getDataSources()) {
                        if(dataSource.getId().equals(dataSourceId)) return query(dataSource,query);
                    }
                    return Result.ok(new ArrayList<>());
                }
            }
            return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported));
        }
        // Handles of any other kind end in a Panic rather than an error result.
        throw new Panic("Not implemented");
    }

    public static <T> Result<T, DSErr> query(DataSource ds, DataSource.IsolationLevel iso, DSQuery.Query query,
                                              Function<Result<T, DSErr>, Iterator<DTO>> execution) {
        // The abstraction lookup may fail; ifOk passes that error through without running the
        // query.
        return DS.executeTransaction(ds, iso,
        tx->tx.getAbstraction(DSQuery.class).ifOk(q->q.withEntries(query,execution)));
    }

    public static <T> Result<T, DSErr> query(DataSourceTransaction tx, DataSource.IsolationLevel iso, DSQuery.Query query,
                                             Function<Result<T, DSErr>, Iterator<DTO>> execution) {
        return tx.getAbstraction(DSQuery.class).ifOk(q->q.withEntries(query,execution));
    }

    public static <T> Result<T, DSErr> query(DataSourceTransaction tx, DSQuery.Query query,
                                             Function<Result<T, DSErr>, Iterator<DTO>> execution) {
        // Overloads without an isolation level pass None.
        return query(tx,DataSource.IsolationLevel.None,query,execution);
    }

    public static <T> Result<T, DSErr> query(DataSource ds, DSQuery.Query query,
                                             Function<Result<T, DSErr>, Iterator<DTO>> execution) {
        return query(ds,DataSource.IsolationLevel.None,query,execution);
    }




     static class DrainingIterator<T,Src> implements java.util.Iterator<T>, Iterable<T> {
        /**
         * Holds the next element, already converted; null means the iteration is over, so a
         * converter that returns ok(null) also ends it.
         */
        private T mNext;
        /**
         * Only the first error and the latest later one are kept.
         */
        private DSErr mFirstErr,mLastErr;
        private final Iterator<Src> mIt;
        private final Function<Result<T, DSErr>, Src> mConverterFunction;
        private WhenError mWhenError;

        DrainingIterator(WhenError errHandler,Iterator<Src> it, Function<Result<T, DSErr>, Src> converterFunction) {
            mIt = it;
            mConverterFunction = converterFunction;
            mWhenError = errHandler;
            // Prefetching here makes hasNext valid before the first call to next.
            drainUntilNext();
        }

        private void noteErr(DSErr err) {
            if(mFirstErr == null) mFirstErr = err;
            else mLastErr = err;
        }

        @Override
        public boolean hasNext() {
            return mNext != null;
        }

        @Override
        public T next() {
            if(this.mNext == null) throw new IllegalStateException("no element is available");
            T myRet = mNext;
            // Advances before returning, so hasNext then reflects the element after this one.
            drainUntilNext();
            return myRet;
        }

        // advances to the next convertible element; errors not ignored by mWhenError end the iteration
        private void drainUntilNext(){
            while(true){
                Result<Long, DSErr> move = mIt.move(1);
                if(!move.isOk()) {
                    // A move error listed in mWhenError is not noted, but the cursor did not
                    // advance, so the iteration ends here.
                    if (mWhenError.needToFail(move.getErr().getType())){
                        noteErr(move.getErr());mNext = null;return;
                    }else{ mNext = null;return; }
                }
                Result<Src, DSErr> srcRes = mIt.getCurrent();
                if(!srcRes.isOk()){
                    // NoData from getCurrent ends the iteration whatever mWhenError says; other
                    // read errors are noted and stop, or are skipped by moving on when ignored.
                    if(srcRes.getErr().getType() == DSErr.DSErrType.NoData){ mNext = null;return; }
                    else if (mWhenError.needToFail(srcRes.getErr().getType())){
                        noteErr(srcRes.getErr());mNext = null;return;
                    }else continue;
                }
                else if(move.get()==1){
                    Result<T, DSErr> tRes = mConverterFunction.apply(srcRes.get());
                    if(!tRes.isOk()){
                        // Converter errors follow the same rule: NoData stops, ignored types skip
                        // to the next entry, and others are noted and stop.
                        if(tRes.getErr().getType() == DSErr.DSErrType.NoData) { mNext = null;return; }
                        else if (mWhenError.needToFail(tRes.getErr().getType())){
                            noteErr(tRes.getErr());mNext = null;return;
                        }
                        else{ mNext = null;continue; }
                    }else {
                        mNext = tRes.get();return;
                    }
                }else{ mNext = null;return; }
            }
        }

        @Override
        public java.util.Iterator<T> iterator() {
            return this;
        }
    }


    public static class WhenError{
        /**
         * Error types listed here are tolerated; any other type makes needToFail true.
         */
        private final DSErr.DSErrType[] mIgnoreErrs;

        private WhenError(DSErr.DSErrType[] ignoreErrs) {
            mIgnoreErrs = ignoreErrs;
        }

        public static WhenError ignore(DSErr.DSErrType... errTypes){
            return new WhenError(errTypes);
        }

        public static WhenError keepRunning(){
            // keepRunning lists every type, so nothing fails, while fail lists none, so every
            // error fails. For example, ignore(NoData) fails on ResourceNotFound but not on
            // NoData.
            return ignore(DSErr.DSErrType.values());
        }

        public static WhenError fail(){
            return ignore();
        }


        public boolean needToFail(DSErr.DSErrType errType){
            return Collections.indexOf(mIgnoreErrs,errType) == -1;
        }
    }
}
