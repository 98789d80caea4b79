package de.brilaro.supportiety.client;

import java.io.File;

/**
 * A local file to upload with a ticket, under the given name.
 */
public class AttachedFile {
    private final File file;
    private final String mimeType;
    private final String name;

    /**
     * The file is neither checked nor read here; name is the upload name and may differ from the
     * file's own.
     */
    public AttachedFile(File file, String mimeType, String name) {
        this.file = file;
        this.mimeType = mimeType;
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }
}
