package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryMessage extends JournalEntryObject
{
	private String message;

	/**
	 * The source class is taken from the container's runtime class, so the container must not be
	 * null.
	 */
	public LogEntryMessage(String method, Object container, String sessionID, int flags, String message)
	{
		this(method, container.getClass(), container, sessionID, flags, message);
	}
	
	public LogEntryMessage(String method, Class<?> cl, Object object, String sessionID, int flags, String message)
	{
		super(method, cl, object, sessionID, flags);
		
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
		// The message is written as element text, not as an attribute.
		xmlSerializer.text(message);
	}
}
