package de.brilaro.imageeffects;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Describes one property a filter takes: its default value and, for numbers, its range and snap.
 */
public class FilterPropertyTemplate {
	private final FilterProperty minValue, maxValue, defaultValue, snap;
	private boolean visible = true;
	private Boolean enabled;

	private FilterPropertyTemplate(FilterProperty minValue, FilterProperty maxValue, FilterProperty defaultValue,
			FilterProperty snap) {
		this.defaultValue = defaultValue;
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.snap = snap;
	}

	/**
	 * A property hidden from the user is still passed to the filter.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Whether the property starts switched on; null when the property cannot be switched.
	 */
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public static FilterPropertyTemplate createFloat(String name, float min, float max, float value, Float snap) {
		return new FilterPropertyTemplate(
				new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(min), true),
				new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(max), true),
				new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(value), true),
				snap == null ? null : new ImplFilterPropertyReadOnly(FilterPropertyType.TFloat, name, Float.toString(snap), true));
	}

	public static FilterPropertyTemplate createDouble(String name, double min, double max, double value, Double snap) {
		return new FilterPropertyTemplate(
				new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(min), true),
				new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(max), true),
				new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(value), true),
				snap == null ? null : new ImplFilterPropertyReadOnly(FilterPropertyType.TDouble, name, Double.toString(snap), true));
	}

	public static FilterPropertyTemplate createBool(String name, boolean value) {
		return new FilterPropertyTemplate(null, null,
				new ImplFilterPropertyReadOnly(FilterPropertyType.TBool, name, Boolean.toString(value), true), null);
	}

	/**
	 * The templates by name, sorted; a later template of the same name replaces an earlier one.
	 */
	public static Map<String, FilterPropertyTemplate> map(FilterPropertyTemplate... templates) {
		Map<String, FilterPropertyTemplate> byName = new TreeMap<String, FilterPropertyTemplate>();
		for (FilterPropertyTemplate t : templates) {
			byName.put(t.getName(), t);
		}
		return Collections.unmodifiableMap(byName);
	}

	public FilterProperty getDefaultValue() {
		return defaultValue;
	}

	public String getName() {
		return defaultValue.getName();
	}
}
