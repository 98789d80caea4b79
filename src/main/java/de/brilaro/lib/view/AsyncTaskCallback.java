package de.brilaro.lib.view;

/**
 * Reports the course of an asynchronous task; the methods may be called on any thread.
 */
public interface AsyncTaskCallback<T> {
    void onStart();

    /**
     * @param progress from 0 to 1
     */
    void onProgress(float progress);

    /**
     * Views touched here must be moved to the main thread by the implementation, as
     * AsyncTaskPostCallback does.
     */
    void onResult(T result);

    void onFail(Throwable t);
}
