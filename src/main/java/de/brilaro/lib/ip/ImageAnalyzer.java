package de.brilaro.lib.ip;

import de.brilaro.lib.graphics.WDYBitmapBuffer;

/**
 * During or after an image is processed, certain methods of image analyzing could be executed which do not modify
 * the image.
 */
public interface ImageAnalyzer<Settings extends ImageWorkerSettings, Result extends ImageAnalyzerResult> extends ImageWorker {

    /**
     * Identifies the analyzer so that its result can be looked up by the same id through
     * ImageWorkerContext.getAnalyzerResult.
     */
    int getID();

    String getName();

    int getVersionNumber();


    /**
     * Reads the buffer without modifying it and returns a serializable result.
     */
    Result run(ImageWorkerContext context, WDYBitmapBuffer bitmapBuffer);

    public void setSettings(Settings settings);
}
