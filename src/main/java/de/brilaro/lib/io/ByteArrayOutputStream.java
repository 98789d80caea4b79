package de.brilaro.lib.io;

/**
 * A {@link java.io.ByteArrayOutputStream} that hands out its buffer without copying it.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    /**
     * The internal buffer; only the first {@link #getCount()} bytes are valid.
     */
    public byte[] getArray() {
        // A write that grows the stream replaces buf, so this array can go stale.
        return buf;
    }

    public int getCount() {
        return count;
    }
}
