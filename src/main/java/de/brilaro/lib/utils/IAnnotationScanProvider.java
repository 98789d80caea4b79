/*
 * Interface for a single source of AnnotationScanner instances, returned as a list.
 */
package de.brilaro.lib.utils;

import java.util.List;

public interface IAnnotationScanProvider {
	public List<AnnotationScanner> getScanner();
}
