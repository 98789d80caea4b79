/*
 * Journal entry carrying a single text message, written as the element text and printed on the
 * console after the method name.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryMessage extends JournalEntryObject
{
	private String message;

	public LogEntryMessage(String session, Object container, String methodName, int priority, String message)
	{
		// The source class is taken from the container's runtime class, so the container must be
		// non-null.
		this(session, container.getClass(), container, methodName, priority, message);
	}
	
	public LogEntryMessage(String session, Class<?> cl, Object object, String methodName, int priority, String message)
	{
		super(session, cl, object, methodName, priority);
		
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
	
	@Override
	public void logConsole( )
	{
		doConsoleLog(getSourceClass(), getMethodName() + " " + message);
	}
	
	@Override
	public void writePayload(XmlSerializer xmlSerializer) throws IOException
	{
		xmlSerializer.text(message);
	}
}
