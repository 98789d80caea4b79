package de.brilaro.lib.ip;

import java.io.IOException;

/**
 * Base interface for a worker object, using a context with supporting resources. Think about like Activity - but for
 * performing non blocking/interactive work instead of UI
 */
public interface ImageWorker {
    /**
     * Receives the context that provides the persistence cache and analyzer results; called before
     * any run.
     */
    void onCreate(ImageWorkerContext context) throws IOException;

    void onDestroy(ImageWorkerContext context) throws IOException;
}
