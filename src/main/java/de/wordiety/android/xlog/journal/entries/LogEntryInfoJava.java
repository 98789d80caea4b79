/*
 * Records selected system properties of the running VM as a journal info entry. The info argument
 * supplies only the entry's name.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import de.brilaro.android.core.info.InfoJava;

/**
 * The Java runtime, from its system properties.
 */
public class LogEntryInfoJava extends LogEntryInfo {

	/**
	 * The property names themselves serve as keys and are written in this order.
	 */
	private static final String[] PROPERTIES = { "java.version", "java.vendor", "java.vm.name", "java.vm.version",
			"os.name", "os.version", "os.arch" };

	public LogEntryInfoJava(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority,
			InfoJava info) {
		super(session, sourceClass, sourceObject, methodName, priority, info, values());
	}

	private static Map<String, String> values() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String p : PROPERTIES) {
			// A property that is not set is put as null, which LogEntryInfo writes as the text
			// null.
			values.put(p, System.getProperty(p));
		}
		return values;
	}
}
