package io;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A RandomAccess whose operations complete even when the thread is interrupted; the interrupt is
 * kept for the caller to check afterwards.
 */
public interface RandomAccessUninterruptible extends RandomAccess {
    /**
     * Operations do not throw on interrupt, so a caller that must stop checks this or calls
     * handleInterrupt afterwards.
     */
    boolean wasInterrupted();

    /**
     * Throws the kept interrupt, if any.
     */
    void handleInterrupt() throws InterruptedException, InterruptedIOException;

    /**
     * Sets or clears the kept interrupt.
     */
    void setInterrupted(boolean interrupted);
}
