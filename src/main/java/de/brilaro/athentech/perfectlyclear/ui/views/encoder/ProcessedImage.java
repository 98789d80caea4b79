package de.brilaro.athentech.perfectlyclear.ui.views.encoder;

/**
 * An image the batch processor has processed successfully.
 */
public class ProcessedImage {
}
