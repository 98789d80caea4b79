/*
 * Adds setters for boolean and float values to FilterProperty.
 */
package de.brilaro.imageeffects;

public interface SettableFilterProperty extends FilterProperty{
	void setAsBoolean(boolean value);
	void setAsFloat(float value);
}
