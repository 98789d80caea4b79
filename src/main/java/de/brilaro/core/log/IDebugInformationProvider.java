package de.brilaro.core.log;

import java.util.Map;

/**
 * Objects that can describe their state for a crash or debug report.
 */
public interface IDebugInformationProvider {

	/**
	 * Puts the debug values of this object into the given map.
	 */
	void pullDebugInformation(Map<String, String> map);
}
