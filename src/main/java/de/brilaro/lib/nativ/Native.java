/*
 * Loads a native library once at class initialization and records whether it succeeded. When it
 * loaded, malloc and free call the native buffer functions; when it did not, malloc falls back to
 * a JVM direct buffer and free only prints a message.
 */
package de.brilaro.lib.nativ;

import java.nio.ByteBuffer;

public class Native {

    static final boolean LIB_AVAIL;

    static {
        boolean failed = false;
        // Any Throwable here marks the library as missing instead of failing class initialization,
        // so callers must check LIB_AVAIL.
        try {
            System.loadLibrary("WDYGraphics");
        } catch (Throwable e) {
            failed = true;
            e.printStackTrace();
            System.err.println("WARNING: Native is in emulation mode, no native library available");
        }
        LIB_AVAIL = !failed;
    }

    private native static ByteBuffer mallocBB(long byteCount);

    private native static void freeBB(ByteBuffer buffer);

    public native static void readTestBB(ByteBuffer buffer, long bytes);

    public static ByteBuffer malloc(long byteCount) {
        return LIB_AVAIL ? mallocBB(byteCount) : ByteBuffer.allocateDirect((int) byteCount);
    }

    public static void free(ByteBuffer buffer) {
        if (LIB_AVAIL) {
            freeBB(buffer);
        } else {
            System.err.println("cannot deallocate native buffer, lib not available");
        }
    }

}
