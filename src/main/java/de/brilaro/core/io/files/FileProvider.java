/*
 * Maps an entity of type E to the File that holds its data.
 */
package de.brilaro.core.io.files;

import java.io.File;

public interface FileProvider<E>
{
	File provideFile(E entity);
}
