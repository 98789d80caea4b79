/*
 * Journal entry for an exception, holding a serializable snapshot for the XML payload and the live
 * throwable for console output.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryThrowable extends JournalEntryObject
{
	private JThrowable throwable;
	private Throwable originalThrowable;
	
	public LogEntryThrowable(String session, Class<?> cl, Object object, String methodName, int priority, Throwable t)
	{
		super(session, cl, object, methodName, priority);
		this.throwable = new JThrowable(t);
		this.originalThrowable = t;
	}

	public JThrowable getThrowable()
	{
		return throwable;
	}
	
	@Override
	public void logConsole( )
	{
		doConsoleLog(getSourceClass(), getMethodName(), originalThrowable);
		// The live reference is dropped after the first console print; the payload still comes
		// from the snapshot, so a later write is unaffected.
		originalThrowable = null;
	}
	
	@Override
	public void writePayload(XmlSerializer xmlSerializer) throws IOException
	{
		throwable.toXML(xmlSerializer);
	}
}
