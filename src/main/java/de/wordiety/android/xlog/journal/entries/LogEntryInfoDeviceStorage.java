/*
 * Writes path, size, used and free space of two storages from an InfoDeviceStorage into a journal
 * info entry, with the key prefix telling which storage each value belongs to.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import de.brilaro.android.core.info.InfoDeviceStorage;

/**
 * Size, use and free space of the internal and the first external storage.
 */
public class LogEntryInfoDeviceStorage extends LogEntryInfo {

	public LogEntryInfoDeviceStorage(String session, Class<?> sourceClass, Object sourceObject, String methodName,
			int priority, InfoDeviceStorage info) {
		super(session, sourceClass, sourceObject, methodName, priority, info, values(info));
	}

	private static Map<String, String> values(InfoDeviceStorage info) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Each storage contributes four keys under its prefix, for example internalPath,
		// internalSize, internalUsed and internalFree.
		put(values, "internal", info.getInternalMemory());
		put(values, "external", info.getFirstExternalMemory());
		return values;
	}

	private static void put(Map<String, String> values, String prefix, InfoDeviceStorage.StorageInfo storage) {
		// A null storage adds none of its four keys, so the entry may hold the keys of one storage
		// only, or none at all.
		if (storage != null) {
			values.put(prefix + "Path", storage.path);
			values.put(prefix + "Size", String.valueOf(storage.size));
			values.put(prefix + "Used", String.valueOf(storage.used));
			values.put(prefix + "Free", String.valueOf(storage.free));
		}
	}
}
