package de.brilaro.lib.log;

import de.brilaro.lib.log.stores.JournalInMemory;
import de.brilaro.lib.log.tracker.RandomSessionProvider;

import java.util.WeakHashMap;

/** Entry point of the logging framework.
 * 
 * Note that our logging concept has several levels of abstraction:
 * 
 * {@link JournalLog}
 * {@link JournalStore}
 */
public class LogFactory {
	private static LogFactory sFactory;
	private JournalLog mLog;
	
	private WeakHashMap<Object, Logger> mLogger = new WeakHashMap<Object, Logger>();
	
	/** creates a log instance for the given identifier
	 * 
	 * @param logSource
	 * @return
	 */
	public Logger getLogger(Object logSource){
		// The map is reached through getInstance(), which is the same object this method runs on.
		// Keys are held weakly, so a logger disappears once its source is collected.
		Logger logger = LogFactory.getInstance().mLogger.get(logSource);
		if(logger == null){
			// Loggers are bound to the root journal as it is at creation time, so setRootJournal
			// does not change loggers that were created earlier.
			logger = new LoggerJournalLogImpl(LogFactory.getInstance().getRootJournal(), logSource);
			LogFactory.getInstance().mLogger.put(logSource, logger);			
		}
		return logger;
	}
	
	public static LogFactory getInstance(){
		if(sFactory==null){
			sFactory = new LogFactory();
		}
		return sFactory;
	}
	
	/** sets and overwrites the root journal log used...best would be to setup this one time
	 * 
	 * @param log
	 */
	public void setRootJournal(JournalLog log){
		mLog = log;
	}
	
	/** in some case a developer would like to set a debug filter to the log implementation or even set the
	 * security session right to the implementation without creating a new one...
	 * 
	 * @return never null, but may be a new created default instance
	 */
	public JournalLog getRootJournal(){
		// Without any setup, entries go to a new in-memory journal with a random session.
		if(mLog==null){
			System.err.println("WARN: no setup of Journal");
			mLog = new JournalLog(new RandomSessionProvider(), new JournalInMemory());
		}
		return mLog;
	}
}
