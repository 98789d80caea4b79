package de.brilaro.lib.ip;

import java.io.File;
import java.io.IOException;

/**
 * You can use the ImageProcessorFileBuilder if the ImageProcessor can be initialized from a file - which could be
 * written by another process. Sometimes it could be conventional that a file ending has the same name as the
 * image processor name.
 */
public interface ImageProcessorFileSettingsBuilder {
    /**
     * procid selects the processor type; the file supplies its initial settings.
     */
    public ImageProcessor<?> createProcessor(int procid, File settings) throws IOException;

    /**
     * Reads only the settings for procid from the file, without creating a processor.
     */
    public ImageWorkerSettings createSettings(int procid, File settings) throws IOException;
}
