package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;

/**
 * Implementers declare a process method, without the ListenableFuture declaration and with the purpose 
 * to watch it's current status.
 * <p>
 * FutureCallable can only be executed from a custom pool implementation
 * and will throw an {@link IllegalStateException} otherwise.
 *
 * @param <T> The result type
 */
public abstract class FutureCallable<T> implements Callable<T> {

    private ListenableFuture<T> mFuture;

    void init(ListenableFuture<T> future) {
        mFuture = future;
    }

    @Override
    public final T call() throws Exception {
        // init is package-private, so only a pool in this package can make call() succeed.
        if (mFuture == null) {
            throw new IllegalStateException("FutureCallable can only be executed from a custom pool implementation");
        }
        T t = null;


        try {
            t = get();
        } catch (Throwable ex) {
            // Cancellation that ends get() with an exception is reported with a null result before
            // rethrowing.
            if (isCancelled()) {
                onCancelledWhileProcessing(null);
            }
            throw ex;
        }

        // A result finished after cancellation is handed to the hook; it is still returned to the
        // future.
        if (isCancelled()) {
            onCancelledWhileProcessing(t);
        }
        return t;
    }

    /**
     * Call cancel on the internal future
     * @param mayInterruptIfRunning
     */
    public void cancel(final boolean mayInterruptIfRunning) {
        mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * Returns true if the future got cancelled
     */
    public boolean isCancelled(){
        return mFuture.isCancelled();
    }

    /**
     * Implementers perform the actual processing. This should be aware of a cancelled status. If
     * that happens, it informs your future that it will as soon as possible terminate
     *
     * @return the result which was processed so far
     * @throws Exception
     */
    public abstract T get() throws Exception;

    /**
     * Override this callback method to do anything in the the situation, when a processed future
     * got cancelled. With this method it is not required to implement a check for the
     * isCancelled in every callback from the {@link #get()} method.
     *
     * @param result if the implementation can not break in the middle of the process, the result
     *               will be given here otherwise null. This should signal to ignore this value, free
     *               resources and immediately return from the call method
     */
    protected void onCancelledWhileProcessing(T result) {
        //do you want to do anything? this is your chance
    }
}
