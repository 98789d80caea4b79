/*
 * Base for journal entries: stamps creation time, session and priority, writes one XML entry
 * element, and maps priority onto Android log levels. write opens the element, adds the shared
 * attributes, then calls writePayload while the start tag is still open, so subclasses can add
 * attributes there before the element is closed and flushed.
 */
package de.brilaro.lib.log;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlSerializer;

/** base class which inherits all journal entries
 * 
 */
public abstract class JournalEntry {
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	
	final long timestamp;
	final String session;
	final int priority;

	public JournalEntry(String session, int priority){
		// Taken when the entry is built, not when it is written; written as raw epoch
		// milliseconds.
		this.timestamp = System.currentTimeMillis();
		this.session = session;
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}
	
	/** may be overridden to provide a custom type hint in the journal xml
	 * @return a string representing the current journal type
	 */
	public String getJournalType(){
		return getClass().getSimpleName();
	}
	
	protected abstract void writePayload(XmlSerializer xml) throws IOException;

	public void write(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException{
		xml.startTag(null, "entry");
		xml.attribute(null,  "session", session);
		xml.attribute(null,  "priority", Integer.toString(priority));
		xml.attribute(null,  "timestamp", Long.toString(timestamp));
		xml.attribute(null,  "journalEntryType", getJournalType());
		writePayload(xml);
		xml.endTag(null, "entry");
		// Flushing after each entry pushes every entry out to the serializer's output at once.
		xml.flush();
	}

	public abstract void logConsole();

	public boolean isAndroidWarn() { return priority == 	JournalLog.WARNING; }
	// lower priority values are more severe
	public boolean isAndroidError(){ return priority < 		JournalLog.WARNING; }
	public boolean isAndroidInfo() { return priority == 	JournalLog.NOTICE || priority == JournalLog.INFORMATIONAL; }
	public boolean isAndroidDebug(){ return priority == 	JournalLog.DEBUG; }
	

	/**
	 * DEBUG goes to d, NOTICE and INFORMATIONAL to i, WARNING to w, anything below WARNING to e;
	 * values above DEBUG match no branch and print nothing.
	 */
	protected void doAndroidLog(String tag, String msg){
		if(isAndroidDebug()){
			Log.d(tag, msg);
		} else if(isAndroidInfo()){
			Log.i(tag, msg);
		} else if(isAndroidWarn()){
			Log.w(tag, msg);
		} else if(isAndroidError()){
			Log.e(tag, msg);
		}
	}
	protected void doAndroidLog(String tag, String msg, Throwable e){
		if(isAndroidDebug()){
			Log.d(tag, msg,e);
		} else if(isAndroidInfo()){
			Log.i(tag, msg,e);
		} else if(isAndroidWarn()){
			Log.w(tag, msg,e);
		} else if(isAndroidError()){
			Log.e(tag, msg,e);
		}
	}

}
