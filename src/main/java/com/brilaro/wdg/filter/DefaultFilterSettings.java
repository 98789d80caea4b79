/*
 * Holds a filter's settings as FilterProperty values keyed by name in a HashMap, tagged with the
 * filter id. They start empty or filled from a filter's template defaults, and put adds or
 * replaces entries; emptySettings gives a fixed alternative with no properties.
 */
package com.brilaro.wdg.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultFilterSettings implements FilterSettings {
	private String mId;
	private Map<String, FilterProperty> mProperties;

	public DefaultFilterSettings(String id) {
		mId = id;
		mProperties = new HashMap<String, FilterProperty>();
	}

	/**
	 * Takes only the id from the filter; the map starts empty, unlike createFromTemplate.
	 */
	public DefaultFilterSettings(ImageFilter filter) {
		mId = filter.getId();
		mProperties = new HashMap<String, FilterProperty>();
	}

	public static DefaultFilterSettings createFromTemplate(ImageFilter filter) {
		return new DefaultFilterSettings(filter.getId(), filter.getTemplate());
	}

	DefaultFilterSettings(String id,
			Map<String, FilterPropertyTemplate> template) {
		this(id);

		// initialize with defaults
		for (Map.Entry<String, FilterPropertyTemplate> entry : template.entrySet()) {
			mProperties.put(entry.getKey(), entry.getValue().getDefaultValue());
		}
	}

	public static FilterSettings emptySettings(final String id) {
		return new FilterSettings() {

			@Override
			public String getFilterId() {
				return id;
			}

			@Override
			public List<String> getFilterProperties() {
				return new ArrayList<String>(0);
			}

			@Override
			public FilterProperty get(String name) {
				throw new IllegalArgumentException("emptysettings");
			}

		};
	}

	@Override
	public String getFilterId() {
		return mId;
	}

	@Override
	public List<String> getFilterProperties() {
		return new ArrayList<String>(mProperties.keySet());
	}

	@Override
	public FilterProperty get(String name) {
		return mProperties.get(name);
	}

	public void put(String name, FilterProperty property) {
		mProperties.put(name, property);
	}
}
