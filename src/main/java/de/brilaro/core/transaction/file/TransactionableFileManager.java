package de.brilaro.core.transaction.file;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.Transactions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out file transactions whose temporary folders live under one shared folder; commits of all
 * its transactions are serialized on this manager instance.
 */
public class TransactionableFileManager {
	private File tmpFolder;
	/**
	 * used to generate unique id for each transaction
	 */
	private final AtomicInteger sequence = new AtomicInteger();

	/**
	 * Create a new Manager which uses the given folder as temporary location for all the unique transaction folders (tmp folders as well). This Manager
	 * should therefore be initialized in combination with your persistence manager and should be used for all
	 * transaction handling. The tmp folders will be created when needed.
	 * 
	 * @param tmpFolder
	 *            A folder object (exising on the filesystem or not) which is located close to your persistence layer (i.E. typcially the parent of the
	 *            data holding folder). You must ensure, that other applications don't access this folder unless by transaction only, otherwise you will
	 *            get corrupt datasets.
	 */
	public TransactionableFileManager(File tmpFolder) {
		// The folder is not created here; each transaction creates its own subfolder only when it
		// first needs a temp file.
		this.tmpFolder = tmpFolder;
	}

	/**
	 * Starts the transactions.
	 * <p>
	 * Note that the transaction may create a temp-directory, which is removed again when committing or rolling back the transaction.
	 * </p>
	 */
	public IFileTransaction transactionStart() throws IOException {
		return createTransaction(tmpFolder);
	}

	public void transactionCommit(IFileTransaction file) throws IOException {
		file.commit();
	}

	public void transactionRollback(IFileTransaction file) throws IOException {
		file.rollback();
	}

	/**
	 * Creates a new transaction, which places its temporary folder inside the given folder.
	 * 
	 * @param file
	 *            the folder for the temporary transaction folder
	 */
	protected IFileTransaction createTransaction(File file) {
		return new ImplTransaction(file);
	}

	public class ImplTransaction implements IFileTransaction {
		private File baseFolder;
		private File tmpFolder;
		private int isolationLevel = Transactions.ISOLATION_LEVEL_READ_COMMITTED;
		/**
		 * Used as a set: only the keys matter, the values are always null.
		 */
		private HashMap<File, Void> fDeletes;
		private HashMap<File, FOpen> fOpen;
		private HashMap<File, FOpen> fWrites;
		private int fSeq;
		/**
		 * Set only in the creating thread, so every other thread reads null and fails checkThread;
		 * commit and rollback clear it to end the transaction.
		 */
		private ThreadLocal<Boolean> transactionValidForThread;

		public ImplTransaction(File baseFolder) {
			this.baseFolder = baseFolder;
			this.transactionValidForThread = new ThreadLocal<Boolean>();
			this.transactionValidForThread.set(true);
		}

		@Override
		public void delete(File file) throws IOException {
			checkThread();
			// An open file cannot be deleted, because its pending temp copy would otherwise still
			// be written back on close.
			if (fOpen != null && fOpen.containsKey(file)) {
				throw new IOException("cannot delete open file " + file);
			}

			if (fDeletes == null) {
				fDeletes = new HashMap<File, Void>();
			}
			fDeletes.put(file, null);
			if (fWrites != null) {
				// A delete supersedes any earlier closed write, so commit will not restore the
				// file.
				fWrites.remove(file);
			}
		}

		private void ensureTmpFolder() {
			if (tmpFolder == null) {
				// Folder names are sequence number plus "_tx", e.g. the first transaction uses
				// "1_tx"; the counter is shared by all transactions of this manager.
				tmpFolder = new File(baseFolder, sequence.incrementAndGet()
						+ "_tx");
				Filesystem.getInstance().mkDirs(tmpFolder);
			}
		}

		private File createTmpFile() {
			ensureTmpFolder();
			// Temp files are numbered per transaction, e.g. "1.tmp", "2.tmp", inside its own
			// folder, so names never clash between transactions.
			fSeq += 1;
			File f = new File(tmpFolder, fSeq + ".tmp");
			return f;
		}

		@Override
		public boolean exists(File f) throws IOException {
			checkThread();
			if (fDeletes != null && fDeletes.containsKey(f)) {
				/*
				 * the file was already deleted within an transaction, than it can be deemed, that even when excisting, the file will be considered as
				 * non-existing
				 */
				return false;
			}
			return Filesystem.getInstance().exists(f);
		}

		@Override
		public File open(File file, int mode) throws IOException {
			checkThread();
			// Because of this check, the reuse branches for an already open entry below are never
			// reached.
			if (fOpen != null && fOpen.containsKey(file)) {
				throw new IllegalStateException(
						"for deadlock protection, this implementation does not allows you to open a single file multiple times per transaction. File is "
								+ file);
			}
			if (fOpen == null) {
				fOpen = new HashMap<File, FOpen>();
			}

			switch (mode) {
			case IFileTransaction.MODE_WRITE:
				if (fDeletes != null) {
					// Writing recreates the file, so a pending delete in this transaction is
					// cancelled.
					fDeletes.remove(file);
				}
				FOpen open = fOpen.get(file);
				if (open != null && open.mode == mode) {
					return open.tmp;
				}
				// Plain write starts from an empty temp file; the original is left untouched until
				// commit.
				File tmpFile = createTmpFile();
				FOpen newOpen = new FOpen(file, tmpFile, mode);
				fOpen.put(file, newOpen);
				newOpen.open();
				return tmpFile;
			case IFileTransaction.MODE_READ:
				/*
				 * To avoid modification of the underlying file during reading here we would need to have db-level-like locks.
				 */
				if (!exists(file)) {
					throw new FileNotFoundException(file.toString());
				}
				FOpen open2 = new FOpen(file, null, mode);
				fOpen.put(file, open2);
				open2.open();
				// Reads go to the real file rather than a copy, so later writes elsewhere become
				// visible only after reopening.
				return file;
			case IFileTransaction.MODE_WRITE_APPEND:
				boolean deleteda = fDeletes != null && fDeletes.containsKey(file);
				if (fDeletes != null) {
					fDeletes.remove(file);
				}

				FOpen opena = fOpen.get(file);
				if (opena != null && opena.mode == mode) {
					return opena.tmp;
				}
				File tmpFilea = createTmpFile();
				// Append needs the current content, so the pending write of this transaction, or
				// else the original unless deleted here, is copied into the temp file before it is locked.
				FOpen pendinga = fWrites != null ? fWrites.get(file) : null;
				if (pendinga != null) {
					Filesystem.getInstance().copyFile(pendinga.tmp, tmpFilea);
				} else if (!deleteda) {
					Filesystem.getInstance().copyFile(file, tmpFilea);
				}
				FOpen newOpena = new FOpen(file, tmpFilea, mode);
				fOpen.put(file, newOpena);
				newOpena.open();
				return tmpFilea;
			default:
				throw new IllegalArgumentException("unkown mode " + mode);
			}
		}

		@Override
		public void close(File file) throws IOException {
			// close does not call checkThread, so it also runs from closeAll during commit and
			// rollback.
			if (fOpen == null || (fOpen != null && !fOpen.containsKey(file))) {
				throw new IllegalStateException(
						"your are trying close a file which is not open: "
								+ fOpen);
			}

			FOpen open = fOpen.remove(file);
			// Releases the lock before recording the write; a read-mode close records nothing.
			open.close();
			switch (open.mode) {
			case MODE_READ:
				break;
			case MODE_WRITE_APPEND:
			case MODE_WRITE:
				if (fWrites == null) {
					fWrites = new HashMap<File, FOpen>();
				}
				// A later close of the same file replaces the earlier pending write.
				fWrites.put(file, open);
				break;
			default:
				throw new IllegalArgumentException("mode unkown " + open.mode);
			}
		}

		@Override
		public void commit() throws IOException {
			checkThread();
			// Open files are closed first so their temp copies are registered in fWrites before
			// writing back.
			closeAll();
			if (!hasOnlyRead()) {

				// Locking the manager keeps the replace and delete steps of concurrent commits
				// from interleaving.
				synchronized (TransactionableFileManager.this) {

					if (fWrites != null) {
						for (FOpen open : fWrites.values()) { // we cannot promise here that we really replace all (if a delete crashes or a replace
							// crashes etc ...).
							Filesystem.getInstance().replace(open.tmp, open.src);
						}
					}
					if (fDeletes != null) {
						for (File file : fDeletes.keySet()) { // we cannot promise here that we have replaced all.
							Filesystem.getInstance().delete(file);
						}
					}

				}
			}
			// Temp files are removed even for read-only transactions once a folder was created.
			if (tmpFolder != null) { // remove the remaining temporary files of this transaction
				Filesystem.getInstance().deleteRecursive(tmpFolder);
			}
			// After this, any further call from this thread fails checkThread.
			this.transactionValidForThread.set(null);
		}


		/**
		 * Method to reset all written values or the temporary files.
		 *
		 * @throws IOException
		 */
		@Override
		public void rollback() throws IOException {
			checkThread();
			// Closing releases every lock; the recorded writes and deletes are simply dropped with
			// the temp folder.
			closeAll();
			if (tmpFolder != null) {
				Filesystem.getInstance().deleteRecursive(tmpFolder);
			}
			tmpFolder = null;
			this.transactionValidForThread.set(null);
		}

		private void checkThread() {
			if (transactionValidForThread.get() == null) {
				throw new TransactionFailedException(
						"the current transaction is not valid for the calling thread. You can only use a transaction from within the same. This can also happen if transaction has been already committed or rolled back.");
			}
		}

		private void closeAll() throws IOException {
			if (fOpen != null) {
				// close() removes entries from fOpen, so iterate over a copy
				for (File file : new ArrayList<File>(fOpen.keySet())) {
					close(file);
				}
			}
		}
		@Override
		public int getIsolationLevel() {
			return this.isolationLevel;
		}

		protected boolean hasOnlyRead() {
			// True when no write was ever closed and no delete is pending, so commit can skip the
			// lock.
			return (this.fWrites == null || this.fWrites.size() == 0) && (this.fDeletes == null ||	this.fDeletes.size() == 0);
		}
	}

	private static class FOpen {

		File src;
		File tmp;
		int mode;

		public FOpen(File src, File tmp, int mode) {
			this.src = src;
			this.tmp = tmp;
			this.mode = mode;
		}

		public void open() {
			switch (mode) {
			case IFileTransaction.MODE_WRITE:
			case IFileTransaction.MODE_WRITE_APPEND:
				// Write modes lock the temp copy, read mode locks the source file.
				Filesystem.getInstance().lockWrite(tmp);
				break;
			case IFileTransaction.MODE_READ:
				Filesystem.getInstance().lockRead(src);
				break;
			default:
				throw new IllegalArgumentException("mode unkown " + mode);
			}
		}

		public void close() {
			switch (mode) {
			case IFileTransaction.MODE_WRITE:
			case IFileTransaction.MODE_WRITE_APPEND:
				Filesystem.getInstance().unlockWrite(tmp);
				break;
			case IFileTransaction.MODE_READ:
				Filesystem.getInstance().unlockRead(src);
				break;
			default:
				throw new IllegalArgumentException("mode unkown " + mode);
			}
		}
	}
}
