package de.brilaro.lib.ip;

import de.brilaro.lib.graphics.WDYBitmapBuffer;

/**
 * The image processor alters an original image into something modified. This shall be the only way to alter an image
 * and always referenceable to its real source. The ImageProcessor can have some settings.
 * <b>Using self documentation is not allowed because metadata of an image could be outdated or not managed.</b>
 */
public interface ImageProcessor<Settings extends ImageWorkerSettings> extends ImageWorker {
    /**
     * A return value to indicate successful execution
     */
    public static final int SUCCESS = 0;

    /**
     * Constant identifier for this processor - for repeatable operation.
     */
    int getID();

    /**
     * Human readable friendly name.
     */
    String getName();

    /**
     * The properties for the image processor or null.
     */
    public Settings getSettings();

    /**
     * The version number of the algorithm. This will be used in conjunction with a cache mechanism to prevent reusing
     * previous processed data, if the algorithm has been changed.
     */
    int getVersionNumber();

    /**
     * Since some processors could modify the original image but one could expect that a new one wouldn't, the system
     * has to decide how to create the target buffer. So, a typical implementation would return false in most of the
     * cases:
     * <pre>
     *      public boolean needsTargetBufferAsSource() {
     *          return false;
     *      }
     * </pre>
     *
     * @return true if the processor application method would never use the originalBuffer.
     */
    boolean needsTargetBufferAsSource();

    /**
     * Main entry method for image processing
     *
     * @param originalBuffer  the original source buffer, should not be modified.
     * @param targetBuffer    the target buffer
     */
    int run(ImageWorkerContext context, WDYBitmapBuffer originalBuffer, WDYBitmapBuffer targetBuffer);

    /**
     * The handler calls this right before every run, so settings may change between runs.
     */
    public void setSettings(Settings settings);
}
