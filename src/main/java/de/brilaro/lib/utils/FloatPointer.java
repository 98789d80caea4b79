/*
 * Mutable float box so a method can hand a value back by reference.
 */
package de.brilaro.lib.utils;

public class FloatPointer {
	public float val;

	public FloatPointer(float i) {
		val = i;
	}

	public FloatPointer() {

	}

	public final FloatPointer set(float v) {
		val = v;
		return this;
	}

}
