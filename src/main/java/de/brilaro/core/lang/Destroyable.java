/*
 * Something with an explicit end of life whose destroyed state can be queried.
 */
package de.brilaro.core.lang;

public interface Destroyable {

	void destroy() throws Exception;

	boolean isDestroyed();
}
