/*
 * Mutable boolean holder, so a callee can change a value its caller reads.
 */
package de.brilaro.lib.utils;

public class BooleanPointer {
	public boolean val;

	public BooleanPointer(boolean val) {
		this.val = val;
	}

	public BooleanPointer() {
		this.val = false;
	}
}
