/*
 * Callback a running task uses to report its range, position and message, and to poll for
 * cancellation.
 */
package de.brilaro.lib.utils;

public interface ProgressStatusUpdater {
    void updateMin(int min);
    void updateMax(int max);
    void updateProgress(int progress);
    void updateMessage(String message);
    boolean isCanceled();
}
