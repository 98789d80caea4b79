package de.brilaro.lib.log;

import java.lang.ref.WeakReference;

/** JournalLogger is an implementation of {@link Logger} which dispatches its d() and e() method to its underlying
 * JournalLog.
 * 
 *
 */
public class LoggerJournalLogImpl implements Logger{
	private final JournalLog mLog;
	private final WeakReference<Object> mSrc;
	public LoggerJournalLogImpl(JournalLog journalLog, Object src){
		mLog = journalLog;
		// The source is held weakly, and the referenced object is passed on as the source.
		// Logged class and hash therefore describe the original object.
		mSrc = new WeakReference<Object>(src);
	}
	@Override
	public void d(String method, String message) {
		mLog.d(mSrc.get(), method, message);
	}
	@Override
	public void e(String method, Throwable t) {
		mLog.e(mSrc.get(), method, t);
	}
	@Override
	public void d(String message) {
		mLog.d(mSrc.get(), null, message);
	}
	@Override
	public void e(Throwable t) {
		mLog.e(mSrc.get(), null, t);
	}

}
