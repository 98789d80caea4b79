/*
 * Builds a journal info entry from an InfoApplicationMemory. The two memory classes are always
 * included, and the ActivityManager.MemoryInfo figures are included only when they are present.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import android.app.ActivityManager;

import de.brilaro.android.core.info.InfoApplicationMemory;

/**
 * The memory the application may use and the memory the system has left.
 */
public class LogEntryInfoAppMemory extends LogEntryInfo {

	public LogEntryInfoAppMemory(String session, int priority, InfoApplicationMemory info) {
		// No source class or object and an empty method name are passed on. values is static
		// because it must run as an argument to the super constructor.
		super(session, null, null, "", priority, info, values(info));
	}

	private static Map<String, String> values(InfoApplicationMemory info) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("memoryClass", String.valueOf(info.getMemoryClass()));
		values.put("memoryLargeClass", String.valueOf(info.getMemoryLargeClass()));
		ActivityManager.MemoryInfo mi = info.getMemoryInfo();
		// Without MemoryInfo, the keys availMem, threshold and lowMemory are left out entirely
		// rather than written as empty values.
		if (mi != null) {
			values.put("availMem", String.valueOf(mi.availMem));
			values.put("threshold", String.valueOf(mi.threshold));
			values.put("lowMemory", String.valueOf(mi.lowMemory));
		}
		return values;
	}
}
