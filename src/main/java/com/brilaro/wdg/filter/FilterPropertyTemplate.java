/*
 * Describes one filter property for building settings: a default value plus optional minimum,
 * maximum and snap, all created as read-only properties of the same type and name, along with a
 * visibility flag and an optional enabled flag. Factories build float, double and bool templates,
 * map indexes them by name, and DefaultFilterSettings copies each default into new settings. The
 * template's name is taken from its default value.
 */
package com.brilaro.wdg.filter;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a template for a filter property.
 * 
 * 
 */
public class FilterPropertyTemplate {
	private final FilterProperty minValue, maxValue, defaultValue, snap;
	/**
	 * Null means the enabled state is left unset; only setEnabled changes it, while templates
	 * start visible.
	 */
	private Boolean enabled;
	private boolean visible = true;

	private FilterPropertyTemplate(FilterProperty minValue,
			FilterProperty maxValue, FilterProperty defaultValue,
			FilterProperty snap) {
		this.defaultValue = defaultValue;
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.snap = snap;
	}

	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Converts each number with Float.toString, e.g. createFloat("radius", 0, 10, 2, null) stores
	 * "0.0", "10.0" and "2.0" with no snap; every part is marked enabled.
	 */
	public static FilterPropertyTemplate createFloat(String name, float min,
			float max, float value, Float snap) {
		ImplFilterPropertyReadOnly fvalue = new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(value), true);
		ImplFilterPropertyReadOnly fmin = new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(min), true);
		ImplFilterPropertyReadOnly fmax = new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(max), true);
		ImplFilterPropertyReadOnly fsnap = null;
		if (snap != null) {
			fsnap = new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(snap), true);
		}
		
		return new FilterPropertyTemplate(fmin, fmax, fvalue, fsnap);
	}

	public static FilterPropertyTemplate createDouble(String name, double min,
			double max, double value, Double snap) {
		ImplFilterPropertyReadOnly fvalue = new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(value), true);
		ImplFilterPropertyReadOnly fmin = new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(min), true);
		ImplFilterPropertyReadOnly fmax = new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(max), true);
		ImplFilterPropertyReadOnly fsnap = null;
		if (snap != null) {
			fsnap = new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(snap), true);
		}
		
		return new FilterPropertyTemplate(fmin, fmax, fvalue, fsnap);
	}
	
	/**
	 * Booleans carry only a default, so getMinValue, getMaxValue and getSnap return null for them.
	 */
	public static FilterPropertyTemplate createBool(String name, boolean value) {
		ImplFilterPropertyReadOnly fvalue = new ImplFilterPropertyReadOnly(FilterPropertyType.TBool, name, Boolean.toString(value), true);
		
		return new FilterPropertyTemplate(null, null, fvalue, null);
	}
	
	/**
	 * returns a mapping with the name as the key and the template as the value
	 * @param templates
	 * @return immutable map
	 */
	public static Map<String,FilterPropertyTemplate> map(FilterPropertyTemplate... templates){
		// A TreeMap keeps the keys in name order; templates sharing a name overwrite earlier ones,
		// so the last one wins.
		Map<String,FilterPropertyTemplate> stuff = new TreeMap<String, FilterPropertyTemplate>();
		for (FilterPropertyTemplate fpt:templates){
			stuff.put(fpt.getName(), fpt);
		}
		return Collections.unmodifiableMap(stuff);
	}

	public FilterProperty getDefaultValue() {
		return defaultValue;
	}


	public FilterProperty getMaxValue() {
		return maxValue;
	}


	public FilterProperty getMinValue() {
		return minValue;
	}


	public FilterProperty getSnap() {
		return snap;
	}
	
	public Boolean isEnable() {
		return enabled;
	}
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Every factory sets a default value, so the name is defined for all templates built here.
	 */
	public String getName(){
		return defaultValue.getName();
	}


	/**
	 * Includes the mutable enabled and visible fields, so changing them after a template is stored
	 * in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
		result = prime * result + ((maxValue == null) ? 0 : maxValue.hashCode());
		result = prime * result + ((minValue == null) ? 0 : minValue.hashCode());
		result = prime * result + ((snap == null) ? 0 : snap.hashCode());
		result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
		result = prime * result + (visible ? 1 : 0);
		return result;
	}


	/**
	 * Two templates are equal only when all four properties match by their own equals and the
	 * enabled and visible flags agree; a null property equals only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FilterPropertyTemplate other = (FilterPropertyTemplate) obj;
		if (defaultValue == null) {
			if (other.defaultValue != null)
				return false;
		} else if (!defaultValue.equals(other.defaultValue))
			return false;
		if (maxValue == null) {
			if (other.maxValue != null)
				return false;
		} else if (!maxValue.equals(other.maxValue))
			return false;
		if (minValue == null) {
			if (other.minValue != null)
				return false;
		} else if (!minValue.equals(other.minValue))
			return false;
		if (snap == null) {
			if (other.snap != null)
				return false;
		} else if (!snap.equals(other.snap))
			return false;
		if (enabled == null) {
			if (other.enabled != null)
				return false;
		} else if (!enabled.equals(other.enabled))
			return false;
		if (visible != other.visible)
			return false;
		return true;
	}

	
}
