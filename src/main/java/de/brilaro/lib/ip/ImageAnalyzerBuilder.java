/*
 * Factory that creates an image analyzer from a numeric identifier.
 */
package de.brilaro.lib.ip;

public interface ImageAnalyzerBuilder {
    ImageAnalyzer<?, ?> createAnalyzer(int id);
}
