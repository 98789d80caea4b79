/*
 * Declares one integer code for a kind of serialization.
 */
package de.brilaro.core.io.serialization;

public class SerializationFactory
{
	public static final int SERIALIZE_JXML = 0;
}
