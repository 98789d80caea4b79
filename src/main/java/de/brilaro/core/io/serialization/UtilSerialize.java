/*
 * Writes one Serializable object graph to a file with Java object serialization and reads it back,
 * buffered both ways. The private constructor leaves only the static methods.
 */
package de.brilaro.core.io.serialization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UtilSerialize
{
	private UtilSerialize()
	{
	}

	public static void serialize(File file, Serializable s) throws IOException
	{
		FileOutputStream fOut = new FileOutputStream(file);
		try
		{
			BufferedOutputStream bOut = new BufferedOutputStream(fOut);
			try
			{
				ObjectOutputStream out = new ObjectOutputStream(bOut);
				try
				{
					out.writeObject(s);
				}
				finally
				{
					// Closing the object stream flushes it and its buffer into the file; without
					// this, bytes could stay in memory.
					out.close();
				}
			}
			finally
			{
				bOut.close();
			}
		}
		finally
		{
			fOut.close();
		}
	}

	public static Object deserialize(File file) throws IOException, ClassNotFoundException
	{
		FileInputStream fIn = new FileInputStream(file);
		try
		{
			BufferedInputStream bIn = new BufferedInputStream(fIn);
			try
			{
				ObjectInputStream in = new ObjectInputStream(bIn);
				try
				{
					// Returns only the first object in the file, which the caller must cast; a
					// file without a serialization header makes the ObjectInputStream constructor
					// throw.
					return in.readObject();
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				bIn.close();
			}
		}
		finally
		{
			fIn.close();
		}
	}
}
