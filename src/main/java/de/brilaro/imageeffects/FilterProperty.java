package de.brilaro.imageeffects;

/**
 * A named, typed value a filter reads from its settings. A getter of the wrong type throws
 * IllegalArgumentException.
 */
public interface FilterProperty {
	FilterPropertyType getType();

	String getName();

	boolean isEnabled();

	int getAsInt();

	long getAsLong();

	float getAsFloat();

	double getAsDouble();

	boolean getAsBoolean();

	String getAsString();
}
