package de.brilaro.android.core.io;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Helpers that close or release a resource and report failure as false instead of throwing; a null
 * argument counts as success.
 */
@Deprecated
public class SecureFinally
{
	
	/** @return true, if ok, false, if bad */
	public static boolean Bitmap_recycle(Bitmap b)
	{
		try
		{
			if (b != null && !b.isRecycled())
				b.recycle();
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
	}
	
	/** @return true, if ok, false, if bad */
	public static boolean FileOutputStream_flushSyncClose(FileOutputStream fos)
	{
		try
		{
			if (fos == null)
				return true;
			fos.flush();
			// Syncing the descriptor after flush pushes written data to the device before the
			// stream is closed.
			fos.getFD().sync();
			fos.close();
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
	}
	
	/** @return true, if ok, false, if bad */
	public static boolean OutputStream_close(OutputStream os)
	{
		try
		{
			if (os == null)
				return true;
			os.flush();
			os.close();
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
	}
	
	/** @return true, if ok, false, if bad */
	public static boolean FileChannel_syncClose(FileChannel fc)
	{
		try
		{
			if (fc == null)
				return true;
			// force(true) writes both content and metadata to the device before closing.
			fc.force(true);
			fc.close();
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
	}
	
	/** @return true, if ok, false, if bad */
	public static boolean InputStream_close(InputStream is)
	{
		try
		{
			if (is == null)
				return true;
			is.close();
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
	}
	
	/** @return true, if ok, false, if bad */
	public static boolean RandomAccessFile_close(RandomAccessFile raf)
	{
		try
		{
			if (raf == null)
				return true;
			raf.close();
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return false;
		}
	}
}
