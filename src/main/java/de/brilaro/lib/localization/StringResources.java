package de.brilaro.lib.localization;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

public class StringResources {

	private static StringResources sInstance;

	/**
	 * The lazy singleton is not synchronized, so concurrent first calls may create two instances.
	 */
	public static StringResources getInstance() {
		if (sInstance == null) {
			sInstance = new StringResources();
		}
		return sInstance;
	}

	private StringResources() {
	}

	private Locale mLocale;
	private HashMap<Integer, StringResourceProvider> mProvider = new HashMap<Integer, StringResourceProvider>();

	/**
	 * 
	 * @param provider
	 * @throws IOException
	 *             is rised by {@link StringResourceProvider} if an locale is
	 *             previously loaded and could not be retransformed to cache the
	 *             locales
	 */
	public void registerProvider(Context context, StringResourceProvider provider) throws IOException {
		// A provider with the same id replaces the earlier one. If a locale is already active, the
		// new provider is loaded at once so it matches the others.
		mProvider.put(provider.getID(), provider);
		if (mLocale != null) {
			provider.loadLocale(context, mLocale);
		}
	}

	/**
	 * 
	 * @param l
	 * @throws IOException
	 *             is thrown by the underlying implementation which may
	 *             transform the string repository by InputStream into an other
	 *             one, which may failed due different reasons.
	 */
	public void loadLocale(Context context, Locale l) throws IOException {
		// The locale is stored before the providers load, so if one provider throws, later
		// registrations still use this locale and the remaining providers stay on the old one.
		mLocale = l;
		for (StringResourceProvider p : mProvider.values()) {
			p.loadLocale(context, l);
		}
	}

	public StringResourceProvider getProvider(int id) {
		return mProvider.get(id);
	}

	public String getString(int providerId, int resId) {
		// Throws a NullPointerException when no provider is registered under providerId.
		return mProvider.get(providerId).get(resId);
	}

}
