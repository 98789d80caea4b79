package de.brilaro.lib.utils;

/**
 * Used to allow returning objects along with other paramaters
 *
 */
public class ObjectPointer<E> {
	
	public ObjectPointer() {
		
	}
	
	public ObjectPointer(E e) {
		value = e;
	}
	public E value;
}
