/*
 * Callbacks from a KeyspacePoolManager when a keyspace configuration is added, replaced (with both
 * old and new maps) or removed.
 */
package de.brilaro.keyvalue;

import java.util.Map;

public interface IKeyspaceConfigurationObserver {

    void onKeyspaceConfigurationAdded(KeyspacePoolManager pool, Map<String, String> configuration);

    void onKeyspaceConfigurationChanged(KeyspacePoolManager pool, Map<String, String> oldConfig, Map<String, String> newConfig);

    void onKeyspaceConfigurationRemoved(KeyspacePoolManager pool, Map<String, String> configuration);
    
}
