/*
 * Creates in-memory session providers, registers each with SessionManager under a name, and hands
 * out KVCMap views that reach their provider by that name.
 */
package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.KVCMap;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

public class MemSessionProviderBuilder implements SessionProviderBuilder
{
    public MemSessionProviderBuilder()
    {
    }

    @Override
    public SessionProvider register(String name) throws KVCException
    {
        MemSessionProvider sessionProvider = new MemSessionProvider();
        SessionManager.registerSessionProvider(sessionProvider, name);
        return sessionProvider;
    }
    
    public static <E> KVCMap<E> createMap(String name)
    {
    	new MemSessionProviderBuilder().register(name);
    	return new KVCMap<E>(name);
    }
    
    public static <E> KVCMap<E> getMap(String name)
    {
    	// Reuses a provider already registered under the name. Otherwise createMap registers a new
    	// MemSessionProvider first, so the returned map's name resolves.
    	if(SessionManager.hasSessionProvider(name))
    		return new KVCMap<E>(name);
    	else
    		return createMap(name);
    }
}
