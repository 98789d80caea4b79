package de.wordiety.android.xlog.journal.entries;

import java.io.IOException;
import java.util.Map;

import de.brilaro.android.core.info.Info;
import de.brilaro.core.xml.XmlSerializer;
import de.brilaro.xlog.journal.JournalEntryObject;

/**
 * A journal entry with the values of an {@link Info}: an "info" element named after the info, with
 * one child element per value. The values are taken when the entry is created.
 */
abstract class LogEntryInfo extends JournalEntryObject {

	private final String mName;
	/**
	 * The insertion order of this map is the order of the child elements written.
	 */
	private final Map<String, String> mValues;

	LogEntryInfo(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority, Info info,
			Map<String, String> values) {
		super(session, sourceClass, sourceObject, methodName, priority);
		mName = info.getName();
		mValues = values;
	}

	@Override
	public void writePayload(XmlSerializer serializer) throws IOException {
		super.writePayload(serializer);
		serializer.startTag(null, "info");
		serializer.attribute(null, "name", mName);
		for (Map.Entry<String, String> e : mValues.entrySet()) {
			// Each key becomes an element name, so keys must be valid XML names.
			serializer.startTag(null, e.getKey());
			// A null value is written as the text "null".
			serializer.text(String.valueOf(e.getValue()));
			serializer.endTag(null, e.getKey());
		}
		serializer.endTag(null, "info");
	}

	@Override
	public void logConsole() {
		doConsoleLog(mName, mValues.toString());
	}
}
