package de.brilaro.supportiety.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects files to attach to a ticket; the name given with each file becomes the upload name.
 */
public final class TicketAttachmentsBuilder {
    private List<AttachedFile> files = new ArrayList<AttachedFile>();

    /**
     * @return Self-reference for simple method chaining
     * @deprecated Use addFile for common files
     */
    @Deprecated
    public TicketAttachmentsBuilder addXMLCrashReport(File file) {
        // Always named crashreport, so several reports added here share one name.
        files.add(new AttachedFile(file, "application/xml", "crashreport"));
        return this;
    }

    /**
     * @deprecated Use addFile for common files
     */
    @Deprecated
    public TicketAttachmentsBuilder addLog(File file) {
        files.add(new AttachedFile(file, "text/plain", "logfile"));
        return this;
    }

    /**
     * @return Self-reference for simple method chaining
     */
    public TicketAttachmentsBuilder addFile(File file) {
        files.add(new AttachedFile(file, "application/octet-stream", file.getName()));
        return this;
    }

    public List<AttachedFile> build() {
        // Returns a copy, so later additions do not change lists already built.
        return new ArrayList<AttachedFile>(files);
    }
}
