package de.brilaro.keyvalue;

import de.brilaro.core.lang.Destroyable;

import java.util.Map;

/**
 * Implementor must offer a constructor with no parameters.
 * Calls to registerObserver are not necessary, interface is
 * applied automatically.
 */
public interface IQuota extends IKeyspaceObserver, Destroyable {

    /**
     * Invoked to set the quota up for one backend; configuration holds keys specific to that
     * backend.
     */
    void create(IKeyspacePool pool, IKeyspaceBackend backend, Map<String, String> configuration) throws Exception;

    /**
     * May throw, so callers must handle a failure to flush the quota state.
     */
    void flush() throws Exception;

}
