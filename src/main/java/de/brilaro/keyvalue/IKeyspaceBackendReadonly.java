/*
 * Joins the backend lifecycle with IKeyspaceReadonly snapshot reads and adds no members of its
 * own.
 */
package de.brilaro.keyvalue;

public interface IKeyspaceBackendReadonly extends IKeyspaceBackend, IKeyspaceReadonly {
}
