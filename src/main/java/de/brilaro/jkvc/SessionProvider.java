package de.brilaro.jkvc;

/**
 * Opens sessions on one store; registered by name with the {@link SessionManager}.
 */
public interface SessionProvider {

	/**
	 * This may return the same session each time, as MemSessionProvider does.
	 */
	Session createSession() throws KVCException;

	void flush() throws KVCException;

	void close() throws KVCException;
}
