package std.datasource;

import java.util.concurrent.TimeUnit;

import std.Function;
import std.Result;

/**
 * Runs transactions, and runs one again when the data source throttles with a known retry time.
 */
class DSStatic13Backoff extends DSStatic12Access {
    static final int MAX_RETRIES = 3;
    static final long MAX_WAIT_MS = 10000;

    public static <T> Result<T, DSErr> executeTransaction(DataSource ds, DataSource.IsolationLevel isolationLevel,
                                                          Function<Result<T, DSErr>, DataSourceTransaction> txUse) {
        Result<T, DSErr> rv = ds.execute(isolationLevel, txUse);
        // At most MAX_RETRIES more runs, so four in all; any other error is returned at once.
        for (int i = 0; i < MAX_RETRIES && rv.hasErr(); i++) {
            long waitMs = getThrottleWait(rv.getErr());
            if (waitMs < 0) {
                break;
            }
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Stops retrying and returns the last error, keeping the interrupt for the caller.
                break;
            }
            rv = ds.execute(isolationLevel, txUse);
        }
        return rv;
    }

    /**
     * The time to wait before a retry, or -1 when the error is no throttle with a retry time.
     */
    static long getThrottleWait(DSErr err) {
        if (err.getType() != DSErr.DSErrType.ServiceUnavailable || !err.getCauseErr().isPresent()
                || !(err.getCauseErr().get() instanceof DSErr.DSDownErr)) {
            return -1;
        }
        DSErr.DSDownErr down = (DSErr.DSDownErr) err.getCauseErr().get();
        // Only a throttle with a known, non-negative retry time qualifies.
        if (down.getType() != DSErr.DSDownErrType.Throttle || down.isDowntimeUnspecified() || down.getRetryIn() < 0) {
            return -1;
        }
        // Capped: a retry in 30 seconds waits 10000 ms, so all sleeps add up to at most 30 s.
        return Math.min(MAX_WAIT_MS, TimeUnit.MILLISECONDS.convert(down.getRetryIn(), down.getRetryTimeUnit()));
    }
}
