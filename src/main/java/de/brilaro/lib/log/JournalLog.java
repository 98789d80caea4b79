package de.brilaro.lib.log;

import android.util.Log;

import de.brilaro.lib.log.entries.LogEntryMessage;
import de.brilaro.lib.log.entries.LogEntryThrowable;
import de.brilaro.lib.utils.xml.FastXMLSerializer;

import java.io.IOException;
import java.io.OutputStream;

/** The base class is a general purpose entry point for logging throwables or simple texts.
 * 
 */
public class JournalLog {

	public static final String LOG_XML_CHARSET = "UTF-8";

	private JournalStore journalStore;
	private String session;
	private boolean mPrintToConsole = true;

	/**
	 * Lower numbers are more severe and entries above this value are dropped, so DEBUG (7) lets
	 * everything through.
	 */
	private int mMinimumPriority = DEBUG;
	
	public static final int EMERGENCY 	= 0;
	public static final int ALERT 		= 1;
	public static final int CRITICAL 	= 2;
	public static final int ERROR 		= 3;
	public static final int WARNING 	= 4;
	public static final int NOTICE 		= 5;
	public static final int INFORMATIONAL = 6;
	public static final int DEBUG		= 7;

	/**
	 * By default the debug messages are printed to the console, if you don't
	 * want this you can call this method to stop the message log chatter to the console.
	 * Please call this setter <b>before</b> you write a single message with either
	 * d() or e() 
	 * @param b
	 */
	public void setPrintToConsole(boolean b) {
		mPrintToConsole = b;
	}

	/**
	 * Creates a new {@link JournalLog} object which will write to the given
	 * JournalStore its messages.
	 * 
	 * @param jStore
	 *            the store which receives the logged entries
	 */
	public JournalLog(JournalLogSessionProvider sessionProvider, JournalStore jStore) {
		this.journalStore = jStore;
		this.session = sessionProvider.getSession();
	}

	public JournalStore getJournalStore() {
		return this.journalStore;
	}

	public String getSession() {
		return this.session;
	}

	/** writes the entry to the journal store if its priority passes the minimum priority.
	 */
	public synchronized void log(JournalEntry entry) {
		if (entry == null)
			return;
		
		if(entry.priority > this.mMinimumPriority)
			return; // we are called, but we do not log
		
		try {
			if(mPrintToConsole) entry.logConsole();
			
			journalStore.log(entry);

		} catch (Exception e) {
			Log.w(getClass().getName(), e);
		}
	}

	/**
	 * 
	 * @param source Should be assigned to a variable which you want to refer or identify from which one your call starts. 
	 */
	public void d(Object source, String method, String message) {
		// Checked before building the entry so filtered messages cost no allocation; a null
		// source, such as a collected one, gives empty class and object fields.
		if(DEBUG <= getMinimumPriority())
			log(new LogEntryMessage(this.session,source != null ? source.getClass() : null,source,method,DEBUG,message));
	}
	
	public void e(Object source, String method, Throwable throwable) {
		if(ERROR <= getMinimumPriority())
			log(new LogEntryThrowable(this.session,source != null ? source.getClass() : null,source,method,ERROR,throwable));
	}

	@Deprecated
	public void report(SystemReport system, OutputStream rawout) throws IOException {
		FastXMLSerializer xml = new FastXMLSerializer();
		xml.setOutput(rawout, LOG_XML_CHARSET);
		xml.startDocument(LOG_XML_CHARSET, true);
		xml.startTag(null, "journalReport");
		system.write(xml);
		// The empty text closes the start tag, and the flush pushes the buffered header out before
		// the store writes raw entry XML straight into the same stream.
		xml.startTag(null, "journal");
		xml.text("");
		xml.flush();
		this.journalStore.transfer(rawout);
		xml.endTag(null, "journal");
		xml.endTag(null, "journalReport");
		xml.endDocument();
	}
	
	public void report(OutputStream rawout) throws IOException {
		FastXMLSerializer xml = new FastXMLSerializer();
		xml.setOutput(rawout, LOG_XML_CHARSET);
		xml.startDocument(LOG_XML_CHARSET, true);
		xml.startTag(null, "journalReport");
		xml.attribute(null,  "version","1.0");
		xml.startTag(null, "journal");
		xml.text("");
		xml.flush();
		// The store's output is spliced in as raw bytes, so it must already be well-formed entry
		// elements in UTF-8.
		this.journalStore.transfer(rawout);
		xml.endTag(null, "journal");
		xml.endTag(null, "journalReport");
		xml.endDocument();
	}
	
	public int getMinimumPriority() {
		return mMinimumPriority;
	}
}
