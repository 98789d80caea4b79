package de.brilaro.core.io;

import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Collection of stream IO related utility methods.
 */
public class UtilIO
{
	/**
	 * A 32 KiB copy buffer, allocated anew for each transfer call that does not get one passed in.
	 */
	private final static int DEFAULT_BUFFER_SIZE = 32768;

	public static long transfer(InputStream is, File outfile) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(outfile);
		try
		{
			return transfer(is, fos);
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Fully reads the stream into an array. Keep in mind that the whole content is held in memory.
	 *
	 * @param is
	 * @return
	 */
	public static byte[] read(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		transfer(is, bos);
		return bos.toByteArray();
	}


	public static long transfer(InputStream is, OutputStream os) throws IOException
	{
		return transfer(is, os, new byte[DEFAULT_BUFFER_SIZE]);
	}

	/**
	 * Transfers all bytes, closing none of the streams. Will report progress if a callback is given.
	 * @param is
	 * @param os
	 * @param maxSize
	 * @param callback
	 * @return
	 * @throws IOException
	 */
	public static long transfer(InputStream is, OutputStream os, long maxSize,
           ProgressCallback<Float> callback) throws IOException
	{
		// Only the data is copied; flushing and closing stay with the caller.
		return transfer(is, os, new byte[DEFAULT_BUFFER_SIZE], maxSize, callback);
	}

	/**
	 * The same as {@link #transfer(InputStream, OutputStream)} but uses the given buffer. Make sure that you understand multithreading, if you are
	 * calling this method from different threads with a shared buffer.
	 *
	 * @param is
	 * @param os
	 * @param buffer
	 * @return
	 * @throws java.io.IOException
	 */
	public static long transfer(InputStream is, OutputStream os, byte[] buffer) throws IOException
	{
		return transfer(is, os, buffer, 0, null);
	}

	/**
	 * The same as {@link #transfer(InputStream, OutputStream)} but uses the given buffer. Make sure that you understand multithreading, if you are
	 * calling this method from different threads with a shared buffer.
	 *
	 * @param is The InputStream from which will be transferred
	 * @param os The OutputStream to which will be transferred
	 * @param buffer The buffer to hold temporary data
	 * @param maxSize Maximum size of bytes to transfer (will be used for progress reporting, provide zero if the size is not known). If callback is provided, then you MUST provide the maxSize value.
	 * @param callback The ProgressCallback to inform about transfer status. May be null.
	 * @return The total size of bytes written to os
	 * @throws java.io.IOException
	 */
	public static long transfer(InputStream is, OutputStream os, byte[] buffer, long maxSize,
			ProgressCallback<Float> callback) throws IOException
	{
		// A maxSize of 0 with a callback yields infinite or NaN progress values.
		float fSize = maxSize;

        long total = 0;
        int c;
		while (true)
		{
			// The buffer is used whole on every read, so a shared buffer must not be used by two
			// threads at once.
			c = is.read(buffer);
			if (-1 == c)
			{
				break;
			}
			os.write(buffer, 0, c);
			total += c;
			if (callback != null)
			{
				callback.notifyProgress(total / fSize);
				if (callback.isInterrupted())
				{
					// Interruption is raised unchecked because this method only declares
					// IOException; bytes already written stay in os.
					throw new InterruptedRuntimeException();
				}
			}
		}
		return total;
	}
}
