package de.brilaro.vfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Replaces the data of an item. Each call opens a new stream; the data is stored when the caller
 * closes it.
 */
public interface OperationStreamWrite {
    /**
     * Without close the data is never stored.
     */
    OutputStream writeStream() throws IOException;
}
