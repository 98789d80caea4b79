/*
 * Mutable double holder; set returns the holder so calls can be chained.
 */
package de.brilaro.lib.utils;

public class DoublePointer {

	public double val;

	public DoublePointer() {
	}

	public DoublePointer(double v) {
		this.val = v;
	}

	public final DoublePointer set(double v) {
		this.val = v;
		return this;
	}

}
