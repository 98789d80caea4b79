/*
 * Static file-system helpers built on java.io.File, each reporting failure by a boolean or an
 * IOException. Directory walks recurse on listFiles() and treat a null listing as nothing to
 * visit, except where listChildren and delete turn it into an exception. The move options try a
 * rename first and fall back to creating parent directories, deleting the target, or copying and
 * then deleting the source. AccessDeniedException extends IOException, so a caller catching
 * IOException also catches it.
 */
package io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import std.Panic;
import std.Procedure;

public final class Files {
	/**
	 * Throws Panic, so even reflective instantiation fails.
	 */
	private Files() {
		throw new Panic();
	}

	/**
	 * Returns false on any IOException, including when the file cannot be opened; force(true) also
	 * flushes metadata.
	 */
	public static boolean fsync(final File file) {
		try {
			final FileInputStream inputStream = new FileInputStream(file);
			try {
				inputStream.getChannel().force(true);
			} finally {
				inputStream.close();
			}
			return true;
		} catch(final IOException exception) {
			return false;
		}
	}

	/**
	 * Post-order walk: a directory's contents reach the callback before the directory itself, so a
	 * callback that deletes entries finds each directory already emptied.
	 */
	public static void visitFiles(final File dir, final Procedure<File> callback) {
		final File[] files = dir.listFiles();
		if(files == null)
			return;

		for(final File file : files) {
			if(file.isDirectory())
				visitFiles(file, callback);
			callback.apply(file);
		}
	}

	public static List<File> listRecursive(final File dir) {
		final ArrayList<File> files = new ArrayList<File>();
		listRecursive(dir, files);
		return files;
	}

	/**
	 * Pre-order: each directory is added before its contents. An unreadable or non-directory dir
	 * adds nothing.
	 */
	public static void listRecursive(final File dir, final List<File> acc) {
		final File[] files = dir.listFiles();
		if(files == null)
			return;

		for(final File file : files) {
			acc.add(file);
			if(file.isDirectory())
				listRecursive(file, acc);
		}
	}

	public static List<File> listChildren(final File dir) throws IOException, AccessDeniedException {
		final File[] files = dir.listFiles();
		// A nonexistent path also lands here and is reported as AccessDeniedException.
		if(files == null) {
			if(dir.isFile())
				throw new IOException("listing children on a file is not allowed: " + dir);
			throw new AccessDeniedException("cannot list children " + dir);
		}

		// read-only view backed by the listed array
		return new AbstractList<File>() {
			@Override public File get(final int index) {
				return files[index];
			}

			@Override public int size() {
				return files.length;
			}
		};
	}

	public static void mkdirs(final File dir) throws AccessDeniedException {
		// mkdirs() returns false when the directory already exists, so the isDirectory() check
		// treats an existing directory as success.
		if(!(dir.mkdirs() || dir.isDirectory()))
			throw new AccessDeniedException("not possible to create " + dir);
	}

	public static void delete(final File file) throws AccessDeniedException {
		if(file.isDirectory()) {
			final File[] children = file.listFiles();
			if(children == null)
				throw new AccessDeniedException("no access to " + file);
			for(final File child : children) {
				if(child.isDirectory())
					delete(child);
				// A child that is already gone counts as deleted, which covers a subdirectory
				// removed by the recursive call above.
				if(!(child.delete() || !child.exists()))
					throw new AccessDeniedException("cannot delete " + child);
			}
		}
		if(!(file.delete() || !file.exists()))
			throw new AccessDeniedException("cannot delete " + file);
	}

	/**
	 * The target stream is closed before the source, and both are closed even if the transfer
	 * throws.
	 */
	public static void copyFile(final File source, final File target) throws IOException {
		final FileInputStream sourceStream = new FileInputStream(source);
		try {
			final FileOutputStream targetStream = new FileOutputStream(target);
			try {
				Streams.transfer(sourceStream, targetStream);
			} finally {
				targetStream.close();
			}
		} finally {
			sourceStream.close();
		}
	}

	public static enum MoveOption {
		/** replace target files and directories */
		MoveOrReplace,
		/** ignore if target exists */
		MoveOrIgnore,
		/**
		 * Deletes the source when it cannot be renamed onto an existing target.
		 */
		MoveOrDiscard;
	}

	public static void move(final File source, final File target, final MoveOption option) throws IOException {
		switch(option) {
		case MoveOrReplace:
			moveOrReplace(source, target);
			break;
		case MoveOrIgnore:
			// The fallback runs only when the rename failed and no target exists; an existing
			// target leaves the source untouched.
			if(!source.renameTo(target) && !target.exists())
				try {
					copyFile(source, target);
					delete(source);
				} catch(final IOException e) {
					throw new AccessDeniedException("renaming not allowed: " + source + "->" + target, e);
				}
			break;
		case MoveOrDiscard:
			moveOrDiscard(source, target);
			break;
		default:
			break;
		}
	}

	private static void moveOrDiscard(final File source, final File target) throws IOException {
		if(!source.renameTo(target)) {
			// Creating missing parent directories lets the retried rename succeed when the parent
			// was the only obstacle.
			mkdirs(target.getParentFile());
			if(!source.renameTo(target))
				if(!target.exists())
					throw new IOException("unable to move " + source + "->" + target);
				else if(!(source.delete() || !source.exists()))
					throw new IOException("unable to delete " + source);
		}
	}

	private static void moveOrReplace(final File source, final File target) throws IOException {
		if(!source.renameTo(target)) {
			// The existing target is removed first, because renameTo may fail while the target
			// exists.
			delete(target);
			mkdirs(target.getParentFile());
			// Copy and delete is the last resort, for example when a rename across file systems
			// keeps failing.
			if(!source.renameTo(target))
				try {
					copyFile(source, target);
					delete(source);
				} catch(final IOException e) {
					throw new IOException("unable to move " + source + "->" + target, e);
				}
		}
	}

	public static class AccessDeniedException extends IOException {
		public AccessDeniedException() {
		}

		public AccessDeniedException(Throwable cause) {
			super(cause);
		}

		public AccessDeniedException(String detailMessage) {
			super(detailMessage);
		}

		public AccessDeniedException(String detailMessage, Throwable cause) {
			super(detailMessage, cause);
		}
	}
}
