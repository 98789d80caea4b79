/*
 * Single-method callback that receives one value of type E.
 */
package de.brilaro.lib.concurrent;

public interface Callback<E> {

	public void run(E arg);
	
}
