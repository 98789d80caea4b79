/*
 * Turns the open-file list of an InfoFileDescriptors into a journal info entry, with one child
 * element per open file.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.android.core.info.InfoFileDescriptors;

/**
 * The files the process has open, one value "file[n]" each.
 */
public class LogEntryFileDescriptors extends LogEntryInfo {

	public LogEntryFileDescriptors(String session, Class<?> sourceClass, Object sourceObject, String methodName,
			int priority, InfoFileDescriptors info) {
		super(session, sourceClass, sourceObject, methodName, priority, info, values(info));
	}

	private static Map<String, String> values(InfoFileDescriptors info) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		List<String> files = info.getOpenFiles();
		// A null list gives an empty map, so the entry is written with no children. Keys run
		// file0, file1, … in list order, and the LinkedHashMap keeps that order for the XML.
		for (int i = 0; files != null && i < files.size(); i++) {
			values.put("file" + i, files.get(i));
		}
		return values;
	}
}
