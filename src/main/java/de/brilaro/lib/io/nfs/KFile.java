/*
 * Builds a key from a file's absolute path, optionally plus an extension and the decimal
 * last-modified time, e.g. "/a/b" modified at 1000 gives "/a/b1000", in the default charset.
 */
package de.brilaro.lib.io.nfs;

import java.io.File;

public class KFile extends Key {

    public KFile(File file, boolean includeLastModification) {
        String id = file.getAbsolutePath();
        if (includeLastModification) {
            id += file.lastModified();
        }
        mKey = id.getBytes();
    }

    public KFile(File file, String extension, boolean includeLastModification) {
        String id = file.getAbsolutePath() + extension;
        if (includeLastModification) {
            id += file.lastModified();
        }
        mKey = id.getBytes();
    }
}
