package de.brilaro.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Comparator;

/**
 * Some file utils
 * Current doesn't support links!
 */
public class FileUtils {

	/**
	 * Donates the {@link #getComparator(int)} as case insensitive sorting by name.
	 */
	public static final int COMPARATOR_ASC_IGNORE_CASE_TYPE = 0;

	private static Comparator<File> m_compAscIgnoreCaseAndType = null;

	/**
	 * Deletes a file/a folder recursive
	 * Current doesn't support links!
	 * 
	 * @param dir
	 * @return boolean
	 */
	public static final boolean delete(File dir) {
		// Starts as failure, so a path that is neither a readable file nor a listable directory
		// reports false.
		boolean ok = false;
		if (dir.isFile()) {
			// delete only the file
			ok = dir.delete();
			if (ok == false) {
				Log.w(FileUtils.class, "can't delete file: ", dir);
			}
		} else {

			// listFiles returns null when dir is not a directory or cannot be read, which also
			// covers a path that does not exist.
			File[] files = dir.listFiles();
			if (files == null) {

				Log.w(FileUtils.class, "could not list files form ", dir);
				ok = false;
			} else {
				// 1. delete all files and folders in this dir
				ok = true;
				for (File f : files) {
					// Short-circuits: after the first failed child, the remaining siblings are
					// skipped and left on disk.
					ok = ok && delete(f);
				}
				// 2. delete the dir itself
				boolean ok2 = dir.delete();
				if (ok2 == false) {
					Log.w(FileUtils.class, "can't delete folder: ", dir);
				}
				ok = ok && ok2;
			}
		}
		return ok;
	}

	/**
	 * Probes writability by really creating the file, so an existing file at f is truncated and
	 * then deleted.
	 */
	public static boolean canWrite(File f) {
		boolean ok = false;
		try {
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(1);
			fos.close();

			// True only when the write succeeded and the probe file could be removed again,
			// leaving nothing behind.
			if (f.exists()) {
				f.delete();
				if (!f.exists())
					ok = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * @param which
	 *            the comparator type you want to have, use public final static int where possible to get the correct
	 *            comparator
	 * @return the comparator used the first time or a new created one, null for an unknown type
	 */
	public static final Comparator<File> getComparator(int which) {

		switch (which) {
		case COMPARATOR_ASC_IGNORE_CASE_TYPE:
			// Created lazily once and then reused; the check is unsynchronized, so two threads may
			// each build one, which is harmless because it has no state.
			if (m_compAscIgnoreCaseAndType == null) {
				m_compAscIgnoreCaseAndType = new Comparator<File>() {

					@Override
					public int compare(File f1, File f2) {
						// Orders by name only, so "a.txt" and "A.txt" compare equal and their
						// order depends on the sort.
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
				};
			}

			return m_compAscIgnoreCaseAndType;

		default:
			break;
		}
		return null;
	}

	/**
	 * Tries to guess the ContentType for File at Path and the returns the result
	 * 
	 * @param f
	 * @return String or null if no ContentType can be guessed
	 */
	public static final String guessContentType(File f) {
		String ret = null;

		String name = f.getName();
		// get the file extension including the dot
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			// Only the extension is passed, for example ".png" from "photo.png", so the type comes
			// from the name alone and never from the content.
			String extension = name.substring(pos);
			try {
				ret = URLConnection.guessContentTypeFromName(extension);
			} catch (Exception e) {
				Log.e(FileUtils.class, e, "Could not guess the ContentType:");
			}
		}

		return ret;
	}

	/**
	 * gets the FileExtension (with DOT) and returns it, empty if not found or if the input is null, e.g.
	 * 
	 * IN: xyz.ABC, Out: .ABC
	 * IN: asdfasdfasdfasdf, OUT:
	 * 
	 * @param fname
	 * @return String
	 */
	public static final String getExt(String fname) {
		String ret = "";

		if (fname == null) {
			ret = "";
		} else {
			int l = fname.lastIndexOf('.');
			// Takes everything from the last dot on: "archive.tar.gz" gives ".gz", and "name."
			// gives ".".
			ret = (l == -1 ? "" : fname.substring(l, fname.length()));
		}

		return ret;
	}

	/**
	 * Counts bytes of dir or file. Does not distinguish between files and dirs.
	 * Current doesn't support links! File dir is traversed recursive.
	 * 
	 * @param dir
	 * @return
	 */
	public static final long countBytes(File dir) {

		long result = 0;

		if (dir.isFile()) {
			// For a file this is its byte length; a directory adds nothing itself, only the sizes
			// of its contents.
			result = dir.length();
		} else {

			File[] files = dir.listFiles();
			// An unreadable directory is logged and counted as zero, so the total can be smaller
			// than the real size.
			if (files == null) {
				Log.w(FileUtils.class, "could not list files form ", dir);
			} else {
				for (File f : files) {
					result += countBytes(f);
				}
			}
		}
		return result;
	}

	public interface CopyProgressListener {
		void newCurrentFile(File srcFile);

		/**
		 * 
		 * @param progress
		 *            0.0 - 1.0
		 */
		void step(float progress);

		/**
		 * @return true, if the process has to be canceled, false otherwise
		 */
		boolean isCanceled();
	}

	/**
	 * bytesRead is shared across all calls of one copy so the progress reported stays cumulative
	 * over the whole tree.
	 */
	private static final boolean copyFile(File srcFile, File destFile, CopyProgressListener listener,
			LongPointer bytesRead, long bytesTotal) {
		boolean ok = false;
		try {

			// Anything that is not a regular file is ignored and reported as false.
			if (srcFile.isFile()) {
				if (destFile.exists()) {
					// The existing target is removed first, which also clears a directory that
					// sits at the destination path.
					FileUtils.delete(destFile);
				}
				if (listener != null) {
					listener.newCurrentFile(srcFile);
				}
				FileInputStream in = new FileInputStream(srcFile);
				OutputStream out = new FileOutputStream(destFile);

				try {

					// Transfer bytes from in to out
					byte[] buf = new byte[4096];// 4k
					int bytesTmp;
					while ((bytesTmp = in.read(buf)) >= 0) {
						out.write(buf, 0, bytesTmp);

						if (listener != null) {
							bytesRead.val += bytesTmp;
							// Progress is the ratio of bytes copied to bytes expected, for example
							// 2048 of 8192 gives 0.25. A total of zero makes the ratio NaN or
							// infinite.
							listener.step((float) bytesRead.val / bytesTotal);
							// Cancelling leaves a partly written destination file, yet ok is still
							// set to true.
							if (listener.isCanceled())
								break;
						}
					}

				} finally {
					// Output is closed before input; both run even when the loop throws.
					out.close();
					in.close();
				}
				ok = true;
			}
		} catch (IOException e) {

			ok = false;
		}

		return ok;
	}

	/**
	 * 
	 * @param srcDir
	 * @param destDir
	 * @return true, if sucessful, does not matter if canceled or not
	 */
	private static final boolean copyDir(File srcDir, File destDir, CopyProgressListener listener,
			LongPointer bytesRead, long bytesTotal) {
		boolean ok = false;

		if (srcDir.isFile()) {
			ok = false;
		} else {

			File[] files = srcDir.listFiles();
			if (files == null) {
				Log.w(FileUtils.class, "could not list files form ", srcDir);
				ok = false;
			} else {
				ok = true;
				for (File f : files) {
					if (listener != null && listener.isCanceled()) {
						break;
					}
					// The destination path is built with '/' and each child keeps the name it has
					// in the source.
					File newDestDir = new File(destDir.getAbsolutePath() + '/' + f.getName());

					if (f.isDirectory()) {
						newDestDir.mkdir();
						// A failed nested copy makes the result false; the other entries are still
						// copied.
						ok = copyDir(f, newDestDir, listener, bytesRead, bytesTotal) && ok;
					} else {
						ok = copyFile(f, newDestDir, listener, bytesRead, bytesTotal) && ok;
					}
				}
			}
		}
		return ok;
	}

	/**
	 * @param srcFile
	 * @param destFile
	 * @param listener
	 * @return true, if the copy succeeded, does not matter if canceled or not
	 */
	public static final boolean copyToFile(File srcFile, File destFile, CopyProgressListener listener) {

		boolean ok;
		LongPointer bytesRead = new LongPointer(0);
		// The total is computed in advance for the progress ratio; files that change during the
		// copy make the ratio drift away from 1.0.
		long bytesToRead = countBytes(srcFile);

		if (srcFile.isFile()) {

			ok = copyFile(srcFile, destFile, listener, bytesRead, srcFile.length());
		} else {
			// Only the top level is created here; nested directories are created by copyDir as it
			// goes.
			destFile.mkdir();
			ok = copyDir(srcFile, destFile, listener, bytesRead, bytesToRead);

		}

		return ok;
	}
}
