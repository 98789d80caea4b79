/*
 * Journal entry that records an event as four strings, category, action, label and value, written
 * as attributes of the entry element and printed space-separated on the console.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

import java.io.IOException;

public class LogEntryTrackEvent extends JournalEntryObject
{
	private String category;
	private String action;
	private String label;
	private String value;

	public LogEntryTrackEvent(String session, Class<?> cl, Object object, String methodName, int priority, String category, String action, String label, String value)
	{
		super(session, cl, object, methodName, priority);
		
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}

	public String getCategory()
	{
		return category;
	}

	public String getAction()
	{
		return action;
	}

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public void logConsole()
	{
		// String concatenation turns any null part into the word null, so category ui, action
		// click, a null label and value 3 print as "ui click null 3".
		doConsoleLog(getSourceClass(), category + " " + action + " " + label + " " + value);
	}

	@Override
	public void writePayload(XmlSerializer xmlSerializer) throws IOException
	{
		// The payload adds attributes only, with no child elements or text.
		xmlSerializer.attribute(null, "category", category);
		xmlSerializer.attribute(null, "action", action);
		xmlSerializer.attribute(null, "label", label);
		xmlSerializer.attribute(null, "value", value);
	}
}
