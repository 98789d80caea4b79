package de.brilaro.lib.localization;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/** just include your <strong>R.strings</strong> in the
 * implementation and the default transformation routines will work.
 *
 */
public abstract class AbsStringResourceProvider implements StringResourceProvider {

	/**
	 * Holds the table of the most recently loaded locale and stays null until loadLocale succeeds,
	 * so get() before any load throws a NullPointerException.
	 */
	protected LocalizedStrings strings;

	protected final HashMap<String, Integer> 	locales 	= new HashMap<String, Integer>();
	protected final HashMap<String, Integer> 	keyNames 	= new HashMap<String, Integer>();
	protected final int 						id;


	/**
	 * initGen() must run before registration because registering may call loadLocale at once, and
	 * that reads the locales map which initGen fills.
	 */
	public AbsStringResourceProvider(Context context, int id) throws IOException {
		this.id = id;
		initGen();
		StringResources.getInstance().registerProvider(context, this);
	}

	/**
	 * Will be implemented by the generator, may not be called manually.
	 */
	protected abstract void initGen();
	
	/**
	 * Loads the strings from an embedded raw resource described my an internal hash map.
	 * 
	 * @throws IOException
	 */
	@Override
	public void loadLocale(Context context, Locale locale) throws IOException {
		
		if(context == null)
			throw new IllegalArgumentException("context cannot be null");
		if(locale == null)
			throw new IllegalArgumentException("locale may not be null");
		
		// Providers are keyed by Locale.toString(), which is country_language_dialect, so en with
		// no country or dialect looks up "_en_".
		String lookup 	= locale.toString();
		Integer resId 	= locales.get(lookup);
		if(resId == null)
			throw new RuntimeException("locale is unkown: "+locale+" for "+getClass().getName());
		
		InputStream inRes = context.getResources().openRawResource(resId);	
		if(inRes == null)
			throw new RuntimeException("could not find resource for this locale: "+locale+" => "+resId+" for "+getClass().getName());

		// The stream is closed in finally even if parsing fails; on failure the previous strings
		// stay in place.
		DataInputStream in = new DataInputStream(new BufferedInputStream(inRes));
		try {
			strings 	= new LocalizedStrings(in);
		} finally {
			in.close();
		}
	}
	
	@Override
	public String get(int id) {		
		// The id indexes the loaded table directly, so an id outside 0..values.length-1 throws
		// ArrayIndexOutOfBoundsException.
		return strings.values[id];
	}
	
	@Override
	public int getID() {
		return id;
	}
}
