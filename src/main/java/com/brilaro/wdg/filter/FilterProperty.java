package com.brilaro.wdg.filter;

/**
 * A named, typed value a filter reads from its settings.
 */
public interface FilterProperty {
	/**
	 * The type of the value the getAs methods give.
	 */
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
