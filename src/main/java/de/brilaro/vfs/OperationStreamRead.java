package de.brilaro.vfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of an item. Each call opens a new stream, which the caller closes.
 */
public interface OperationStreamRead {
    /**
     * Close the stream in a finally block, as each call holds its own stream.
     */
    InputStream readStream() throws IOException;
}
