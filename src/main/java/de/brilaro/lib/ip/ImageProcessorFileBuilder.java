package de.brilaro.lib.ip;

import java.io.File;
import java.io.IOException;

/**
 * Sometimes one image processor must have a settings object at its very construction. If this settings object has to
 * be prepared in a higher process - like serialization or something - an object must be created. This object must be
 * a Serializable or at least a Parcelable to becompatible with Intents over all Processes.
 * <p/>
 * Since serialization sometime can be problematic and/or a lynxspring to an abtiguity problem while rewriting a process
 * without breaking previous object compatibilities, we want to use this method.
 */
public interface ImageProcessorFileBuilder {
    /**
     * Builds a processor from a file, giving a settings file to read instead of a serialized
     * object.
     */
    public ImageProcessor<?> createImageProcessor(File f) throws IOException;
}
