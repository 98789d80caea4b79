/*
 * Factory that creates an image processor from a numeric identifier.
 */
package de.brilaro.lib.ip;

public interface ImageProcessorBuilder {
    ImageProcessor<?> createProcessor(int id);
}
