/*
 * Copies the processor readings of an InfoCPU into a journal info entry: model, core count,
 * BogoMIPS, frequencies, scaling bounds and governor.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import de.brilaro.android.core.info.InfoCPU;

/**
 * The processor: model, cores and clock.
 */
public class LogEntryInfoCPU extends LogEntryInfo {

	public LogEntryInfoCPU(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority,
			InfoCPU info) {
		super(session, sourceClass, sourceObject, methodName, priority, info, values(info));
	}

	private static Map<String, String> values(InfoCPU info) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// The keys are always put in this order. The counts are turned into strings here, while
		// string readings are stored as returned, so a null reading is written as the text null.
		values.put("model", info.getModel());
		values.put("cpus", String.valueOf(info.getCPUs()));
		values.put("bogoMIPS", String.valueOf(info.getBogoMIPS()));
		values.put("currentFrequency", info.getCurrentFrequency());
		values.put("cpuMin", info.getCPUMin());
		values.put("cpuMax", info.getCPUMax());
		values.put("scaleMin", info.getScaleMin());
		values.put("scaleMax", info.getScaleMax());
		values.put("governor", info.getGovernor());
		return values;
	}
}
