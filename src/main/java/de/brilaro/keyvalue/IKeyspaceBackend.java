package de.brilaro.keyvalue;

import de.brilaro.core.lang.Destroyable;

import java.util.Map;

/**
 * Internal use only
 */
public interface IKeyspaceBackend extends Destroyable, IKeyspace {

    /**
     * The backend may perform some operations to drop all costly internal structures
     * which can be re-generated at any time. This is no element of torn down.
     *
     * @throws Exception
     */
    void crashDown() throws Exception;

    /**
     * Create this Keyspace in the first place.
     * The system tries to figure out if the backend is storing data already.
     * If no data exists, it will try to initialize various stuff depending
     * on the given configuration parameters.
     *
     * @param configuration Arbitrary configuration parameters depending on the
     *                      actual backend implementation
     */
    void create(final IKeyspacePool mPool, Map<String, String> configuration) throws Exception;

    /**
     * Returns a boolean result of the check; tryRepair allows the backend to change data while
     * checking.
     */
    boolean scrub(boolean tryRepair) throws Exception;
}
