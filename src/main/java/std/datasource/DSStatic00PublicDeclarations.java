/*
 * Shared declarations for the data-source statics: a helper that turns an unrecognised handle into
 * an error result, a settings holder for blob search, and an in-memory cursor over a java List.
 * The cursor reports outcomes as Result values rather than throwing. It starts before the first
 * element, moves by clamped steps and reports how far it actually went. Once revalidated, it
 * refuses further use and hands back a fresh cursor over the same list.
 */
package std.datasource;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import std.BinaryFunction;
import std.Result;

public class DSStatic00PublicDeclarations {
    DSStatic00PublicDeclarations() {}

    /**
     * Builds a ResourceNotFound error result instead of throwing, with the handle's string form
     * appended to the message.
     */
    static <T> Result<T, DSErr> unsupportedInstance(Object o) {
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a supported handle: " + o));
    }


    public static class BlobSearchConfig{
        public BinaryFunction<Integer, DTO, DTO> scoreFunction;
        /**
         * Defaults are at most 100 results and a queue bound of Integer.MAX_VALUE, which in effect
         * sets no limit.
         */
        public int MAX_RESULTS = 100;
        public int MAX_JOBS_IN_QUEUE = Integer.MAX_VALUE;

        public BlobSearchConfig(BinaryFunction<Integer, DTO, DTO> scoreFunction) {
            this.scoreFunction = scoreFunction;
        }
    }

    public static class ListIterator<T> implements Iterator<T>{
        protected List<T> mList;
        /**
         * -1 means before the first element, so getCurrent fails with NoData until the first
         * move(1) lands on index 0.
         */
        protected int mIndex=-1;
        private boolean mDestroyed;

        public ListIterator(List<T> list){
            mList = list;
        }

        @Override
        public Result<Long, DSErr> getSizeHint() {
            if(mDestroyed) return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
            return handleRequest(()->((long)mList.size()));
        }

        @Override
        public Result<T, DSErr> getCurrent() {
            if(mDestroyed) return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
            if(mIndex <0 || mIndex >= mList.size()) return Result.err(new DSErr(DSErr.DSErrType.NoData,"index out of bounds " + mIndex + File.separator + mList.size()));
            return handleRequest(()->(mList.get(mIndex)));
        }

        @Override
        public Result<Long, DSErr> move(long val) {
            if(mDestroyed) return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
            if(val == 0) return Result.ok(0L);
            if(mList.size() == 0) return Result.ok(0L);
            long originalIdx = mIndex;
            // val is clamped to the int range before adding, then the target is clamped to [0,
            // size-1], and the return is the distance actually moved. With three elements at index
            // 2, move(1) targets 3, stays at 2 and returns 0, which callers read as the end.
            long target = originalIdx + Math.max((long)Integer.MIN_VALUE, Math.min(val, (long)Integer.MAX_VALUE));
            mIndex = (int)Math.max(0L,Math.min(target,(long)(mList.size()-1)));
            return Result.ok(Math.abs(originalIdx-mIndex));
        }

        /**
         * Any exception from the list access becomes an error result through DS.mapDSErr instead
         * of propagating.
         */
        private <R>Result<R,DSErr> handleRequest(Callable<R> request){
            try {
                R v = request.call();
                return Result.ok(v);
            } catch (Exception e) {
                return Result.err(DS.mapDSErr(e,"request failed"));
            }
        }

        @Override
        public Result<Iterator<T>,DSErr> revalidate() {
            if(mDestroyed) return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
            // Marks this cursor dead so every later call returns IteratorInvalidated; the
            // replacement starts again before the first element.
            mDestroyed = true;
            return Result.ok(new ListIterator<>(mList));
        }
    }

}
