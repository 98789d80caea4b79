/*
 * Runs java.io.File operations under per-file read and write locks taken through the inherited
 * lockRead and lockWrite calls, with one shared instance from getInstance. Each operation locks
 * its file, makes the file-system call and releases the lock in a finally block, so an exception
 * never leaves a lock held. Operations on two files lock the source before the destination and
 * release them in reverse order. The two overrides tell the lock manager a file's parent and
 * whether it exists. deleteRecursive and copyDir walk directory trees depth-first and call the
 * locked single-file steps for each entry.
 */
package de.brilaro.core.io.files;

import de.brilaro.core.concurrent.ReentrantReadWriteLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class Filesystem extends ReentrantReadWriteLockManager<File>
{
	/**
	 * Created on first use inside the synchronized getInstance, so concurrent first calls still
	 * get the same instance.
	 */
	private static Filesystem sInstance;

	private Filesystem()
	{
	}

	@Override
	protected File getParent(File entity)
	{
		return entity.getParentFile();
	}

	@Override
	protected boolean entityExists(File entity)
	{
		return entity.exists();
	}

	public static synchronized Filesystem getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new Filesystem();
		}
		return sInstance;
	}

	/**
	 * Children are deleted before the target so a directory is empty when its own delete runs. A
	 * plain file lists as null and skips the loop. Results of child deletes are ignored, so the
	 * return value only tells whether the target itself was removed. Each lock is held for one
	 * delete at a time, not across the whole tree.
	 */
	public boolean deleteRecursive(File target)
	{
		File[] children = target.listFiles();
		if(children != null)
		{
			for(File child : children)
			{
				deleteRecursive(child);
			}
		}

		lockWrite(target);
		try
		{
			return target.delete();
		}
		finally
		{
			unlockWrite(target);
		}
	}

	public boolean delete(File target)
	{
		lockWrite(target);
		try
		{
			return target.delete();
		}
		finally
		{
			unlockWrite(target);
		}
	}

	public void createNewFile(File target) throws IOException
	{
		lockWrite(target);
		try
		{
			target.createNewFile();
		}
		finally
		{
			unlockWrite(target);
		}
	}

	public boolean exists(File target)
	{
		lockRead(target);
		try
		{
			return target.exists();
		}
		finally
		{
			unlockRead(target);
		}
	}

	public boolean rename(File src, File dst)
	{
		lockWrite(src);
		try
		{
			lockWrite(dst);
			try
			{
				return src.renameTo(dst);
			}
			finally
			{
				unlockWrite(dst);
			}

		}
		finally
		{
			unlockWrite(src);
		}
	}

	public boolean replace(File src, File dst)
	{
		lockWrite(src);
		try
		{
			lockWrite(dst);
			try
			{
				// The destination is removed first because renameTo onto an existing file is
				// platform dependent; the delete result is ignored and only the rename result is
				// returned.
				dst.delete();
				return src.renameTo(dst);
			}
			finally
			{
				unlockWrite(dst);
			}

		}
		finally
		{
			unlockWrite(src);
		}
	}

	public boolean mkDirs(File target)
	{
		lockWrite(target);
		try
		{
			// mkdirs returns false when the directory already exists, so the exists check turns
			// that case into success.
			return target.mkdirs() || target.exists();
		}
		finally
		{
			unlockWrite(target);
		}
	}

	public void copyFile(File src, File dst) throws IOException
	{
		lockRead(src); // read lock src
		try
		{

			lockWrite(dst);
			try
			{
				FileInputStream in = new FileInputStream(src);
				try
				{
					FileOutputStream fos = new FileOutputStream(dst);
					try
					{
						FileChannel inChannel = in.getChannel();
						FileChannel outChannel = fos.getChannel();
						// The size is read once. transferTo may move fewer bytes than asked, so
						// the loop goes on from the new position: for a 100-byte file that moves
						// 60 bytes first, the next call asks for 40. A result of zero or less ends
						// the loop instead of spinning.
						long size = src.length();
						long position = 0;
						while(position < size)
						{
							long transferred = inChannel.transferTo(position, size - position, outChannel);
							if(transferred <= 0)
							{
								break;
							}
							position += transferred;
						}
					}
					finally
					{
						fos.close();
					}

				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				unlockWrite(dst);
			}

		}
		finally
		{
			unlockRead(src);
		}

	}

	public void writeToFile(InputStream content, File target) throws IOException
	{
		if(content == null || target == null)
		{
			throw new IllegalArgumentException();
		}
		lockWrite(target);
		try
		{
			FileOutputStream fos = new FileOutputStream(target);
			try
			{
				// Copies in 32 KiB chunks until read returns -1; the content stream is not closed
				// here and stays with the caller.
				byte[] readBuffer = new byte[32768];

				int len;
				while((len = content.read(readBuffer)) != -1)
				{
					fos.write(readBuffer, 0, len);
				}

			}
			finally
			{
				fos.close();
			}
		}
		finally
		{
			unlockWrite(target);
		}

	}

	/**
	 * Both directories must already exist. Subdirectories are made with mkdir, with the result
	 * ignored, and then filled recursively; files go through the locked copyFile.
	 */
	public void copyDir(File srcDir, File dstDir) throws IOException
	{
		if(!srcDir.isDirectory())
		{
			throw new IOException("srcDir not a directory " + srcDir);
		}
		if(!dstDir.isDirectory())
		{
			throw new IOException("dstDir not a directory " + dstDir);
		}

		File[] children = srcDir.listFiles();
		if(children == null)
		{
			throw new IOException("folder not accessible " + srcDir);
		}
		for(File src : children)
		{
			File dst = new File(dstDir, src.getName());
			if(src.isDirectory())
			{
				dst.mkdir();
				copyDir(src, dst);
			}
			else
			{
				copyFile(src, dst);
			}
		}

	}

	private static String nextUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Draws random UUID names until one does not exist yet. A directory is made through the locked
	 * mkDirs, while a file is created directly with createNewFile.
	 */
	public static File createUniqueFile(File storageRoot, boolean directory) throws IOException
	{
		File uniqueFile = new File(storageRoot, nextUID());
		while(uniqueFile.exists())
		{
			uniqueFile = new File(storageRoot, nextUID());
		}

		if(directory)
		{
			if(!Filesystem.getInstance().mkDirs(uniqueFile))
			{
				throw new IOException("not able to directory: " + uniqueFile);
			}
		}
		else
		{
			if(!uniqueFile.createNewFile())
			{
				throw new IOException("not able to create file: " + uniqueFile);
			}
		}
		return uniqueFile;
	}
}
