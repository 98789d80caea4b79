/*
 * Base record pairing a reflected field with a type code and a sort order; instances sort
 * ascending by order.
 */
package de.brilaro.lib.utils;

import java.lang.reflect.Field;

public abstract class AnnotationInformation implements
		Comparable<AnnotationInformation> {

	public Field field;
	public int type = -1;
	public int order;

	public AnnotationInformation() {
		this.order = 0;
	}

	public int compareTo(AnnotationInformation another) {
		return this.order - another.order;
	}
}
