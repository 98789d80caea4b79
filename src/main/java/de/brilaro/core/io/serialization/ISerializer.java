/*
 * Writes an element of type E to a DataOutput and reads one back from a DataInput.
 */
package de.brilaro.core.io.serialization;

import java.io.DataInput;
import java.io.DataOutput;

public interface ISerializer<E>
{
	public void serialize(DataOutput out, E element) throws Exception;

	public E deserialize(DataInput in) throws Exception;
}
