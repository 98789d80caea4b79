/*
 * Journal entry whose payload is a set of string properties, written under a customProperties
 * element with one child element per property; it prints nothing to the console.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;
import java.util.Properties;

public class LogEntryCustomProperties extends JournalEntryObject
{
	private Properties mProperties;
	
	public LogEntryCustomProperties(String session, Class<?> cl, Object object, String methodName, int priority, Properties properties)
	{
		super(session, cl, object, methodName, priority);
		mProperties = properties;
	}
	
	@Override
	public void writePayload(XmlSerializer xmlSerializer) throws IOException
	{
		xmlSerializer.startTag(null, "customProperties");
		// stringPropertyNames also includes keys from the defaults and skips non-string keys or
		// values; each key is used directly as the element name.
		for (String name : mProperties.stringPropertyNames())
		{
			xmlSerializer.startTag(null, name);
			xmlSerializer.text(mProperties.getProperty(name));
			xmlSerializer.endTag(null, name);
		}
		xmlSerializer.endTag(null, "customProperties");
	}
	
	@Override
	public void logConsole()
	{
		
	}
}
