/*
 * Copies eight memory readings of an InfoSystemMemory into a journal info entry, each one under a
 * fixed key.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import de.brilaro.android.core.info.InfoSystemMemory;

/**
 * The device's memory as the system reports it.
 */
public class LogEntryInfoSystemMemory extends LogEntryInfo {

	public LogEntryInfoSystemMemory(String session, Class<?> sourceClass, Object sourceObject, String methodName,
			int priority, InfoSystemMemory info) {
		super(session, sourceClass, sourceObject, methodName, priority, info, values(info));
	}

	private static Map<String, String> values(InfoSystemMemory info) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// The order of the keys here is the order of the elements in the XML. Each reading is
		// turned into a string, and its unit is whatever InfoSystemMemory returns.
		values.put("total", String.valueOf(info.getTotal()));
		values.put("free", String.valueOf(info.getFree()));
		values.put("buffers", String.valueOf(info.getBuffers()));
		values.put("cached", String.valueOf(info.getCached()));
		values.put("swapTotal", String.valueOf(info.getSwapTotal()));
		values.put("swapFree", String.valueOf(info.getSwapFree()));
		values.put("idle", String.valueOf(info.getIdle()));
		values.put("threshold", String.valueOf(info.getThreshold()));
		return values;
	}
}
