/*
 * Declares a static conversion from a Session to a map of Entry values.
 */
package de.brilaro.jkvc;

import de.brilaro.core.lang.NotYetImplementedException;

import java.util.Map;

public class KVC {
	public static Map<String,Entry> asMap(Session s){
		throw new NotYetImplementedException();
	}
}
