package de.brilaro.jkvc;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of session providers by name.
 */
public final class SessionManager {

	private static final Map<String, SessionProvider> sProviders = new HashMap<String, SessionProvider>();

	private SessionManager() {
	}

	/**
	 * Registers the provider under the name; a provider registered before under that name is
	 * replaced.
	 */
	public static synchronized void registerSessionProvider(SessionProvider provider, String name) {
		sProviders.put(name, provider);
	}

	public static synchronized boolean hasSessionProvider(String name) {
		return sProviders.containsKey(name);
	}

	/**
	 * Opens a session of the provider registered under the name.
	 */
	public static Session createSession(String name) throws KVCException {
		SessionProvider provider;
		// Only the lookup holds the class lock. The provider's createSession runs outside it, so a
		// slow provider doesn't block registrations or other lookups.
		synchronized (SessionManager.class) {
			provider = sProviders.get(name);
		}
		// An unregistered name fails here instead of returning null.
		if (provider == null) {
			throw new KVCException("no session provider registered as " + name);
		}
		return provider.createSession();
	}
}
