/*
 * Operation interface for data objects backed by a file on local storage.
 */
package de.brilaro.lib.io.vfs.ops;

import java.io.File;

public interface OperationLocalFile {
    public String getAbsolutePath();

    public File getFile();
}
