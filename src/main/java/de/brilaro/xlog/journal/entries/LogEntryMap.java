/*
 * Journal entry that writes a string map in the same customProperties shape as the properties
 * entry, one child element per key with its value as text, and prints nothing to the console.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;
import java.util.Map;

public class LogEntryMap extends JournalEntryObject
{
	private Map<String,String> mProperties;
	
	public LogEntryMap(String session, Class<?> cl, Object object, String methodName, int priority, Map<String,String> properties)
	{
		super(session, cl, object, methodName, priority);
		mProperties = properties;
	}
	
	@Override
	public void writePayload(XmlSerializer xmlSerializer) throws IOException
	{
		xmlSerializer.startTag(null, "customProperties");
		// Element order follows the map's own key iteration order.
		for (String key : mProperties.keySet())
		{
			xmlSerializer.startTag(null, key);
			xmlSerializer.text(mProperties.get(key));
			xmlSerializer.endTag(null, key);
		}
		xmlSerializer.endTag(null, "customProperties");
	}
	
	@Override
	public void logConsole()
	{
		
	}
}
