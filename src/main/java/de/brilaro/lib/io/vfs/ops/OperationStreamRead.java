/*
 * Operation interface for data objects whose content can be read as a stream.
 */
package de.brilaro.lib.io.vfs.ops;

import java.io.IOException;
import java.io.InputStream;

public interface OperationStreamRead {
    public InputStream openToRead() throws IOException;
}
