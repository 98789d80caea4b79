package com.brilaro.wdg.filter;

import java.util.List;

/**
 * The property values one run of a filter uses, by property name.
 */
public interface FilterSettings {
	String getFilterId();

	/**
	 * The names of the properties, usable as keys for get.
	 */
	List<String> getFilterProperties();

	FilterProperty get(String name);
}
