/*
 * Contract for handling interrupts and recording whether one occurred.
 */
package std;

import java.io.InterruptedIOException;

public interface Uninterruptible {
    void handleInterrupt() throws InterruptedException, InterruptedIOException;

    void setInterrupted(boolean interrupted);
    boolean wasInterrupted();
}
