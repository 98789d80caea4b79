/*
 * Flattens the list of key/value bundles from an InfoBuild into one journal info entry, prefixing
 * each key with its bundle's index.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.android.core.info.InfoBuild;

/**
 * The library bundles built into the application, each value as "bundle[n].key".
 */
public class LogEntryInfoBuild extends LogEntryInfo {

	public LogEntryInfoBuild(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority,
			InfoBuild info) {
		super(session, sourceClass, sourceObject, methodName, priority, info, values(info));
	}

	private static Map<String, String> values(InfoBuild info) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		List<Map<String, String>> bundles = info.getBundleList();
		// For example, bundles [{a=1}, {a=2, b=3}] give bundle0.a=1, bundle1.a=2 and bundle1.b=3,
		// so the index keeps equal keys of different bundles apart. A null list yields no values.
		for (int i = 0; bundles != null && i < bundles.size(); i++) {
			for (Map.Entry<String, String> e : bundles.get(i).entrySet()) {
				values.put("bundle" + i + "." + e.getKey(), e.getValue());
			}
		}
		return values;
	}
}
