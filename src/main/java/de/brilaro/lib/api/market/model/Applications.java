package de.brilaro.lib.api.market.model;

import de.brilaro.lib.utils.xml.ElementList;
import de.brilaro.lib.utils.xml.Root;

import java.util.List;

/**
 * The result of a market search: the applications found.
 */
@Root(name = "applications")
public class Applications {
	/**
	 * Each child element named "application" becomes one Application.
	 */
	@ElementList(entry = "application")
	public List<Application> applications;

	public List<Application> getApplications() {
		return applications;
	}
}
