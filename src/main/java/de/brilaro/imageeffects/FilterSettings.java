package de.brilaro.imageeffects;

/**
 * The property values one run of a filter uses, by property name.
 */
public interface FilterSettings {
	FilterProperty get(String name);
}
