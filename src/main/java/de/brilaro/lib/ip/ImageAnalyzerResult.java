/*
 * Marker type for analyzer results, which must be Serializable.
 */
package de.brilaro.lib.ip;

import java.io.Serializable;

public interface ImageAnalyzerResult extends Serializable {
}
