/*
 * Mutable holder for a long, so a method can return a value through a parameter; set returns the
 * holder for chaining.
 */
package de.brilaro.lib.utils;

public class LongPointer {
	public long val;
	
	public LongPointer(long l) {
		val = l;
	}
	public LongPointer() {
		val = 0;
	}
	public final LongPointer set(long v) {
		val = v;
		return this;
	}
}
