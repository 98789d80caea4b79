package de.brilaro.lib.log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Entries reach a store only through JournalLog.log, which holds the log's lock while calling it.
 */
public interface JournalStore {
	/** log records immediately, which could be slow, or may excess the io stack...its intended
	 * for logical actions which do not occur too often. For more performance based strategies you
	 * must implement a mixed strategy, which logs records in a later bunch of actions. 
	 * <br/>which may be separated in an own thread which may grow, but a loss by application crashes can be estimated.
	 * <br/>
	 * A log record may failed due to io in different ways. In these cases an exception is carried
	 * to upper layer expecting that the local log now failed in an persistent object
	 * @param entry
	 * @throws IOException is thrown if the log has failed an io operation for any reason
	 */
	public void log(JournalEntry entry) throws IOException;

	/** implementations must decide, this may depends on turnover of logs. Perhaps its intended
	 * to implement different stores for different lib or user actions which may or must be
	 * persisted longer.<br/>
	 * 
	 * @return true, means that the called instance persists its stored data and allows to inspect the data
	 * 			<br/>
	 *          false, means that the called instance does not persist or temporarily store its data 
	 */
	public boolean isPersistent();
	
	/** every implementation must store or remember the recorded log entry during log(JournalEntry entry), and 
	 * a produced report must be transferable using this interface method.
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void transfer(OutputStream out) throws IOException;
}
