package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class contains some common methods to handle filesystem related issues, which are missing in java.io.File.
 */
public class UtilFile
{

	/**
	 * Creates the given directory and all missing parents like {@link java.io.File#mkdirs()}. In contrast to the Java implementation, this method
	 * uses the thread safe {@link de.brilaro.core.io.files.Filesystem} to call this.
	 *
	 * @param dir The directory which must exist.
	 * @return true if and only if the directory was already created, or the directory could successfully
	 * created; false otherwise.
	 */
	public static boolean mkDirs(File dir)
	{
		return Filesystem.getInstance().mkDirs(dir);
	}

	/**
	 * Removes the given file or empty directory. In contrast to the Java version, this will use the {@link de.brilaro.core.io.files.Filesystem} which is thread safe.
	 *
	 * @param dir
	 * @return true if and only if the file or directory is successfully deleted; false otherwise
	 */
	public static boolean delete(File dir)
	{
		return Filesystem.getInstance().delete(dir);
	}

	/**
	 * Removes all nested files and directories under the given dir. In contrast to the Java version, this will use the {@link de.brilaro.core.io.files.Filesystem} which is thread safe.
	 *
	 * @param dir
	 * @return true if all files and directories have been successfully deleted.
	 */
	public static boolean deleteRecursive(File dir)
	{
		return Filesystem.getInstance().deleteRecursive(dir);
	}

	/**
	 * Like {@link #delete(File)} but throws a {@link IOException} if somehow the file cannot be deleted.
	 *
	 * @param file
	 * @throws java.io.IOException
	 */
	public static void verifiedDelete(File file) throws IOException
	{
		if (!delete(file))
			throw new IOException("not able to delete " + file);
	}

	/**
	 * Renames the given file, but throws an IOException if somehow the rename was not possible.
	 *
	 * @param oldFile
	 * @param newFile
	 * @throws java.io.IOException
	 */
	public static void verifiedRename(File oldFile, File newFile) throws IOException
	{
		if (!Filesystem.getInstance().rename(oldFile, newFile))
			throw new IOException("not able to rename " + oldFile + " into " + newFile);
	}

	/**
	 * Copies the given file using the {@link de.brilaro.core.io.files.Filesystem}. Note that it is up to you to remap a
	 * FileNotFoundException to something appropriate.
	 *
	 * @param srcpath
	 * @param dstpath
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	public static void copyFile(File srcpath, File dstpath) throws java.io.IOException
	{
		Filesystem.getInstance().copyFile(srcpath, dstpath);
	}

	/**
	 * Returns the extension of a file or URI, including the dot, or an empty string if there is none.
	 *
	 * @param uri
	 * @return
	 */
	public static String getExt(String uri)
	{
		if (uri == null)
			return "";
		// The last dot in the whole string is used, so "dir.v2/file" gives ".v2/file", and a
		// leading dot as in ".profile" makes the whole name the extension.
		int pos = uri.lastIndexOf('.');
		if (pos == -1)
			return "";
		return uri.substring(pos);
	}

	/**
	 * Returns the given file name or URI without its extension.
	 *
	 * @param uri
	 * @return
	 */
	public static String getName(String uri)
	{
		if (uri == null)
			return "";
		// With the same last-dot rule, "archive.tar.gz" gives "archive.tar".
		int pos = uri.lastIndexOf('.');
		if (pos == -1)
			return uri;
		return uri.substring(0, pos);
	}

	public static boolean isWritable(String path)
	{
		return isWritable(new File(path));
	}

	/**
	 * Checks if a given file/directory is accessible by trying to write a file into it.
	 *
	 * @param whatFile
	 * @return
	 */
	public static boolean isWritable(File whatFile)
	{
		boolean isOK = false;
		File mFile;
		try
		{
			if (!whatFile.exists())
			{
				// A missing path is created as a directory, so this check can leave new
				// directories behind.
				mkDirs(whatFile);
			}
			if (whatFile.exists() && whatFile.canRead() && whatFile.canWrite())
			{
				// The time-stamped name makes a clash with an existing file unlikely, so the probe
				// normally does not delete a file that was already there.
				String filePath = whatFile.getPath() + File.separator + "WriteCheck" + System.currentTimeMillis();
				mFile = new File(filePath);
				try
				{
					mFile.createNewFile();
				}
				catch (Exception e)
				{
					// ignore
				}
				// Writability is proven only by the probe file existing afterwards; canWrite alone
				// is not trusted.
				if (mFile.exists())
				{
					isOK = true;
					mFile.delete();
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isOK;
	}

	public static void transfer(InputStream is, File outfile) throws IOException
	{
		Filesystem.getInstance().writeToFile(is, outfile);
	}

	public static List<File> createFileList(File dir, List<File> excluded)
	{
		ArrayList<File> result = new ArrayList<File>();
		internalFileList(dir, excluded, result);
		return result;
	}

	private static void internalFileList(File dir, List<File> excluded, List<File> result)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// Exclusion compares File objects, so the excluded entries must be built from the same
			// path form that listFiles returns.
			if (excluded.contains(file))
				continue;
			if (file.isDirectory())
			{
				internalFileList(file, excluded, result);
			}
			else
			{
				result.add(file);
			}
		}
	}

	/**
	 * Zips the given directory into an uncompressed zip file. If the callback is interrupted, the zip file is deleted.
	 *
	 * @param dir
	 * @param zip
	 * @throws java.io.IOException
	 */
	public static void zipDirectory(File dir, File zip, ProgressCallback<Float> p) throws IOException
	{
		long total = 0;
		// The files are listed once beforehand only to get the byte total that progress is
		// measured against.
		List<File> fileListing = createFileList(dir, new ArrayList<File>(0));

		for (File f : fileListing)
		{
			total += f.length();
		}

		RefLong written = new RefLong();

		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try
		{
			// STORED entries need size and CRC set before putNextEntry, which is why zip() reads
			// each file twice.
			out.setMethod(ZipOutputStream.STORED);
			zip(dir, dir, out, p, written, total);
		}
		catch (InterruptedException e)
		{
			out.close();
			// An interrupted run leaves no partial archive; the exception is not passed on, so the
			// caller sees a normal return.
			zip.delete();
		}
		finally
		{
			out.close();
		}
	}

	private final static void zip(File directory, File base, ZipOutputStream out, ProgressCallback<Float> p,
			RefLong written, long total) throws IOException, InterruptedException
	{
		File[] files = directory.listFiles();
		if (files == null)
			return;
		byte[] tmpBuf = new byte[32 * 1024];

		for (int i = 0, n = files.length; i < n; i++)
		{
			if (files[i].isDirectory())
			{
				zip(files[i], base, out, p, written, total);
			}
			else
			{
				FileInputStream in = new FileInputStream(files[i]);
				try
				{
					// Entry names are paths relative to the base, e.g. base "/a" and file
					// "/a/b/c.txt" give "b/c.txt".
					ZipEntry entry = new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1));
					entry.setSize(files[i].length());
					entry.setCrc(getCRC32(files[i]));
					out.putNextEntry(entry);
					int count;
					while (-1 != (count = in.read(tmpBuf)))
					{
						out.write(tmpBuf, 0, count);
					}
					written.set(written.get() + files[i].length());
					// An empty directory tree gives a total of 0, so this division yields NaN or
					// infinity.
					p.notifyProgress(written.get() / (float) total);
				}
				finally
				{
					in.close();
				}
				// Interruption is checked only between files, so a large file is always written in
				// full first.
				if (p.isInterrupted())
				{
					throw new InterruptedException();

				}
			}
		}
	}

	/**
	 * Calculates the CRC32 for the given file.
	 *
	 * @param file
	 * @return
	 * @throws java.io.IOException
	 */
	public static long getCRC32(File file) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		CRC32 crc = new CRC32();
		byte[] tmpBuf = new byte[64 * 1024];
		int count;
		// A return of 0 also ends the loop; for a FileInputStream this happens only at the end of
		// the file.
		while ((count = in.read(tmpBuf)) > 0)
		{
			crc.update(tmpBuf, 0, count);
		}
		in.close();
		return crc.getValue();
	}

	public final static long getZipTotalUncompressedSize(File zip) throws IOException
	{
		long s = 0;
		ZipFile zf = new ZipFile(zip);
		try
		{
			Enumeration<? extends ZipEntry> res = zf.entries();
			while (res.hasMoreElements())
			{
				ZipEntry ze = res.nextElement();
				s += ze.getSize();
			}
		}
		finally
		{
			zf.close();
		}
		return s;
	}

	public final static void unzip(File zip, File outDir, long totalUncompressedSize,
			ProgressCallback<Float> callback) throws IOException, InterruptedException
	{
		long total = 0;
		Enumeration entries;
		ZipFile zipFile = new ZipFile(zip);
		try
		{
			entries = zipFile.entries();

			while (entries.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) entries.nextElement();

				// The target path is built from the entry name before anything is written, so the
				// containment check below covers every entry.
				File file = new File(outDir, entry.getName());
				// reject entries which would escape the target directory
				if (!file.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator))
				{
					throw new IOException("zip entry is outside of the target dir: " + entry.getName());
				}
				// Directory entries are only created here; mkdirs leaves an existing directory
				// as it is.
				if (entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					if (!file.getParentFile().exists())
					{
						file.getParentFile().mkdirs();
					}

					InputStream in = zipFile.getInputStream(entry);
					try
					{
						OutputStream out = new FileOutputStream(file);
						try
						{
							byte[] buffer = new byte[8 * 1024];
							int len;
							while ((len = in.read(buffer)) != -1)
							{
								out.write(buffer, 0, len);
								total += len;
								if (callback != null)
								{
									// totalUncompressedSize must be greater than zero for this
									// ratio to be meaningful; getZipTotalUncompressedSize can
									// supply it.
									callback.notifyProgress(total / (float) totalUncompressedSize);
								}
							}
						}
						finally
						{
							out.close();
						}
					}
					finally
					{
						in.close();
					}
					if (callback != null && callback.isInterrupted())
					{
						throw new InterruptedException();

					}
				}
			}
		}
		finally
		{
			zipFile.close();
		}
	}

}
