package de.brilaro.jkvc;

/**
 * Register a SessionProvider here to be picked up automatically
 */
public interface SessionProviderBuilder {
	/**
	 * Return the registered provider or null, if none was registered.
	 * @param driverName
	 */
	SessionProvider register(String driverName) throws KVCException;
}
