package io;

import java.io.CharArrayWriter;
import java.nio.charset.StandardCharsets;

/**
 * A writer that collects characters in memory and hands them out as UTF-8 bytes.
 */
public class ByteArrayWriter extends CharArrayWriter {
    public byte[] toByteArray() {
        // Encodes the whole content again on every call.
        return toString().getBytes(StandardCharsets.UTF_8);
    }
}
