package de.brilaro.lib.log;

/** provides the session id which groups the log entries
 * 
 */
public interface JournalLogSessionProvider {
	/** 
	 * @return
	 * 	 a session name to identify all log entries in one uniq session group  
	 */
	public String getSession();
}
