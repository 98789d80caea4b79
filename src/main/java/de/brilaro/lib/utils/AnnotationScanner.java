/*
 * Contract for turning one annotation into an AnnotationInformation record.
 */
package de.brilaro.lib.utils;

import java.lang.annotation.Annotation;

public interface AnnotationScanner {
	public AnnotationInformation scan(Annotation a);
}
