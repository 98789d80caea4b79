package de.brilaro.lib.localization;

import android.content.Context;

import java.io.IOException;

/** defines an interface, which provides access to implementations of localization providers, which
 * finally provide a container to access localized string resources.
 * 
 */
public interface StringResourceProvider {

	/** loads the strings for this locale, may cache if already loaded or will reload if need
	 * 
	 * @param locale
	 * @throws IOException if an IO error has occurred 
	 */
	public void loadLocale(Context context, Locale locale) throws IOException;

	/** extracts a string from the specific provider with the given id 
	 * 
	 * @param id
	 * @return
	 */
	public String get(int id);
	
	/** each provider may be identified by an unique id offered by this method  
	 * 
	 * @return
	 */
	public int getID();

}
