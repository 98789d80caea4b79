/*
 * Keeps one process-wide registry from lowercased filter ids to filter classes, and builds a fresh
 * filter by id on demand. Registering instantiates the class once through its no-arg constructor
 * just to read its id, and createFilter instantiates it again, so both need a public no-arg
 * constructor; failures there are wrapped in FilterException. Ids are lowercased on both sides, so
 * "Grayscale" and "grayscale" hit the same entry. The filters shown register themselves from
 * static initializers, so they are only listed once their classes have been loaded.
 */
package de.brilaro.imageeffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageFilterFactory {
	/**
	 * Created eagerly; every static method goes through this one instance, so there is a single
	 * registry.
	 */
	private static ImageFilterFactory sInstance = new ImageFilterFactory();
	/**
	 * Keys are lowercased ids; registering a second class with the same id replaces the first.
	 */
	private Map<String,Class<? extends ImageFilter>> registeredFilters = new ConcurrentHashMap<String, Class<? extends ImageFilter>>(100, 0.9f, 1);
	
	public static class FilterException extends RuntimeException {
		private static final long serialVersionUID = -8585413871398839369L;
		public FilterException() {
			super();
		}
		public FilterException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		public FilterException(String detailMessage) {
			super(detailMessage);
		}
		public FilterException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * Instantiates a new image filter factory. Registered filter classes must have a public, empty constructor
	 */
	private ImageFilterFactory(){}

	public static ImageFilterFactory getInstance(){
		return sInstance;
	}
	
	public static void register(Class<? extends ImageFilter> clazz) throws FilterException{
		getInstance().registerInternal(clazz);
	}
	
	private void registerInternal(Class<? extends ImageFilter> clazz) throws FilterException {
		ImageFilter filter = null;
		try {
			// Throwaway instance used only to read the id; it is not kept.
			filter = clazz.newInstance();
		} catch(Exception e) {
			throw new FilterException("cannot create filter, is there an empty and public constructor?", e);
		}

		// A null id from getId throws NullPointerException here, outside the FilterException
		// wrapping.
		String id = filter.getId().toLowerCase();
		registeredFilters.put(id, clazz);
	}
	
	public static ImageFilter createFilter(String id) throws FilterException{
		return getInstance().createFilterInternal(id);
	}
	
	public static List<String> getFilters(){
		// Returns a copy, so callers may change it without touching the registry; order follows
		// the map and is not sorted.
		return new ArrayList<String>(getInstance().registeredFilters.keySet());
	}
	
	
	private ImageFilter createFilterInternal(String id) throws FilterException {
		
		// A null id throws NullPointerException here rather than FilterException.
		String normalid = id.toLowerCase();
		Class<? extends ImageFilter> filterClass = registeredFilters.get(normalid);
		
		if(filterClass == null){
			throw new FilterException("there is no filter with the id " + normalid);
		}
		ImageFilter filter = null;
		try {
			// Each call returns a new instance, so callers never share filter state.
			filter = filterClass.newInstance();
		} catch(Exception e) {
			throw new FilterException("cannot create filter, is there an empty and public constructor?", e);
		}
		return filter;
	}
}
