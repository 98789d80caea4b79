/*
 * Filter that accepts every format, has no settings, and whose run only logs a warning naming its
 * id. It registers under "none" when its class loads, because the factory builds it through the
 * no-arg constructor.
 */
package de.brilaro.imageeffects.filters;

import de.brilaro.imageeffects.Context;
import com.brilaro.wdg.filter.FilterPropertyTemplate;
import com.brilaro.wdg.filter.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import de.brilaro.imageeffects.ImageFilterFactory;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

import org.slf4j.LoggerFactory;

public class NoOpFilter implements ImageFilter {
	static{
		ImageFilterFactory.register(NoOpFilter.class);
	}
	
	private final String id;
	/**
	 * Instances made here are not registered; createFilter("none") always goes through the no-arg
	 * constructor.
	 */
	public NoOpFilter(String id) {
		super();
		this.id = id;
	}

	public NoOpFilter() {
		this.id = "none";
	}

	@Override
	public Map<String, FilterPropertyTemplate> getTemplate() {
		return FilterPropertyTemplate.map();
	}

	@Override
	public void run(Context context, FilterSettings settings, Image image) {
		// Logs at warn level on every run and leaves the image unchanged.
		LoggerFactory.getLogger(getClass()).warn("stub-filter for {}", id);
		
	}

	@Override
	public String getId() {	
		return id;
	}

	@Override
	public SupportedFormats getSupportedFormats() {
		return SupportedFormats.all();
	}

	@Override
	public int getVersion() {	
		return 1;
	}

	

}
