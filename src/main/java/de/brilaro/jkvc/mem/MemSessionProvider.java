package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionProvider;

/**
 * Hands out one in-memory session, so every session of this provider sees the same data.
 */
public class MemSessionProvider implements SessionProvider {

	private final MemSession mSession = new MemSession();

	@Override
	public Session createSession() throws KVCException {
		return mSession;
	}

	/**
	 * There is nothing to flush: the data lives only in memory.
	 */
	@Override
	public void flush() throws KVCException {
	}

	@Override
	public void close() throws KVCException {
		// This empties the session every caller shares. Later calls to createSession hand out that
		// same, now empty, session.
		mSession.removeAll();
	}
}
