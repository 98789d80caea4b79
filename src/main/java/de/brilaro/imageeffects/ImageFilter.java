package de.brilaro.imageeffects;

import com.brilaro.wdg.filter.FilterPropertyTemplate;
import com.brilaro.wdg.filter.FilterSettings;

import java.util.Map;

/**
 * An effect on an image. Filters are registered with ImageFilterFactory by id and made through
 * their public no-arg constructor.
 */
public interface ImageFilter {
	/** The properties the filter reads, by name, with their defaults. */
	Map<String, FilterPropertyTemplate> getTemplate();

	/** Applies the filter to the image, in place. */
	void run(Context context, FilterSettings settings, Image image);

	SupportedFormats getSupportedFormats();

	/**
	 * The id the filter is registered under with ImageFilterFactory.
	 */
	String getId();

	int getVersion();
}
