/*
 * Operation interface for data objects whose content can be written as a stream.
 */
package de.brilaro.lib.io.vfs.ops;

import java.io.IOException;
import java.io.OutputStream;

public interface OperationStreamWrite {
    public OutputStream openToWrite() throws IOException;
}
