package de.brilaro.athentech.perfectlyclear.ui.views.encoder;

/**
 * Where a batch preview image (before or after the correction) can be looked up again.
 */
public class PreviewLookup {
}
