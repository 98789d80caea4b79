/*
 * Declares a single destroy method for objects that can be torn down.
 */
package de.brilaro.lib.utils.interfaces;

public interface IDestroyable
{
	public void destroy();
}
