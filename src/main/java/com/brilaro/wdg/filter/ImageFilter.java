package com.brilaro.wdg.filter;

import java.util.Map;

/**
 * An effect on an image, known by its id and version.
 */
public interface ImageFilter {
	/**
	 * The properties the filter reads, by name, with their defaults.
	 */
	Map<String, FilterPropertyTemplate> getTemplate();

	/**
	 * Applies the filter to the image, in place.
	 */
	void run(Context context, FilterSettings settings, Image image);

	SupportedFormats getSupportedFormats();

	String getId();

	/**
	 * Together with getId it names the filter, so two versions of one filter can be told apart.
	 */
	int getVersion();
}
