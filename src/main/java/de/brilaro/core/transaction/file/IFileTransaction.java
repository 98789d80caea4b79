package de.brilaro.core.transaction.file;

import java.io.File;
import java.io.IOException;

/**
 * A file transaction provides an easy way to have an atomic access to individual files as long as you don't hold (open a file) too many files. <br>
 * Be aware, that a transaction is very local. It won't help you if you access your filesstem in a sophisticated manner. In these cases - for example
 * rebuild your mail data base - you must synchronize by yourself - or ... use a database. Basically all a transaction is doing - is to mirror all
 * the write data and changes against the underlying filesystem and atomically commiting all data by replacing the existing ones. Nevertheless for
 * many usecases, i.E. a simple xml settings file or something to store, this is very useful. Another potential smart usecase would be some html
 * templates you can only change through a transaction based API. All templates
 * are open for read only. So when your transaction fails (i.E. you made a syntax/semantic error) you won't have a mass of broken templates or
 * something worse. <br>
 * Features overview (provided by basic implementation):<br>
 * <ul>
 * <li>clean and fast (no complicated locking)</li>
 * <li>possible deadlocks are on opening files (accesses on files are safe and atomic then) and solving that are very easy, because you just have to do
 * it in the equal way.</li>
 * <li>DirtyRead and Repeatable Reads are possible. No phantom reads are possible, but you cannot see changes on the file until you have reopened it.</li>
 * <li>All exceptions are hard transaction failures and cannot be ignored. An exception may also lead to corrupt implications on the overall system. It
 * is typically a good idea to quit execution when any exception occurs.</li>
 * <li>a transaction is only valid within its calling <code>Thread</code>, therefore it may not be interchanged between different threads. It cannot be
 * revalidated again.</li>
 * </ul>
 */
public interface IFileTransaction {

	/**
	 * When you open a file with this mode, you want to write to that file and do not care anything about old content.
	 */
	public static final int MODE_WRITE = 0;
	/**
	 * Open the file just for reading.
	 */
	public static final int MODE_READ = 1;
	/**
	 * The file should be opened for writing and you are interested in the older content (or you want to write content on an existing file with extended
	 * elements appended at the end).
	 */
	public static final int MODE_WRITE_APPEND = 2;

	/**
	 * Deletes the given file as part of the transaction. The file must not be open by this transaction. Until this transaction gets committed or
	 * rolled back, the file is considered as non-existing by {@link #exists(File)}. If the existence is unknown, use in combination with
	 * {@link #exists(File)} to prevent IOException on upper layers.
	 * 
	 * @param f
	 *            the file to delete
	 * @throws IOException
	 *             if this file has been already opened in this transaction or there is any other file access problem
	 */
	public void delete(File f) throws IOException;

	/**
	 * Checks whether the given file exists, as seen from within this transaction. Files deleted in this transaction are reported as non-existing.
	 * 
	 * @param f
	 *            the file to check
	 * @return true if the file exists and has not been deleted in this transaction
	 * @throws IOException
	 *             in any filesystem access error case
	 */
	public boolean exists(File f) throws IOException;

	/**
	 * Open a new or reuse any previous opened file instance in this transaction context, with a given file access mode. Each open file must be closed
	 * as soon as possible by calling {@link #close(File)}, otherwise you introduce various deadlock scenarios.
	 * 
	 * @param file
	 *            the file to open
	 * @param mode
	 *            the access mode described in {@link #MODE_READ}, {@link #MODE_WRITE} or {@link #MODE_WRITE_APPEND}
	 * @return the opened file or the mirrored file (as long as {@link #MODE_READ} has been given)
	 * @throws java.io.IOException
	 *             in any filesystem access error case
	 */
	public File open(File file, int mode) throws IOException;

	/**
	 * Close the given, previously opened file object.
	 * 
	 * @param file
	 * @throws IllegalStateException
	 *             if you trying to close a file which has not been opened by this transaction instance until now.
	 * @throws java.io.IOException
	 *             in any other filesystem access error case
	 */
	public void close(File file) throws IOException;

	/**
	 * Try to commit all changes to the underlying filesystem. Files which are still open are closed first.
	 * 
	 * @throws java.io.IOException
	 *             in any filesystem access error case
	 */
	public void commit() throws IOException;

	/**
	 * Discard all wirtes to the underlying file system, release all locks so all opened filesystem resources (and files). This call can be issued
	 * immediately, even if files are open
	 * 
	 */
	public void rollback() throws IOException;

	/**
	 * Returns the isolation level as per transction. Following reference is for jdbc based implementations, so they describe the wordings usually found
	 * in the database world. We can see the following mappings:
	 * <table>
	 * <tr>
	 * <td>Uncommited Level</td>
	 * <td>=</td>
	 * <td>{@link IFileTransaction#MODE_WRITE}</td>
	 * </tr>
	 * <tr>
	 * <td>Commited Level</td>
	 * <td>=</td>
	 * <td>{@link IFileTransaction#MODE_WRITE_APPEND}</td>
	 * </tr>
	 * <tr>
	 * <td>Repeatable read Level</td>
	 * <td>=</td>
	 * <td>{@link IFileTransaction#MODE_READ} (see above restrictions)</td>
	 * </tr>
	 * <tr>
	 * <td>Serializable Level</td>
	 * <td>=</td>
	 * <td>not implemented (doing double read or other stuff on your own?)</td>
	 * </tr>
	 * </table>
	 * <br>
	 * In jdbc database transactions, there are better explanations about the various anomalies which can occur, while various isolation levels are in
	 * use.
	 * 
	 * @return one of the constant values {@link Transactions#ISOLATION_LEVEL_READ_COMMITTED}, ...
	 */
	public int getIsolationLevel();
}
