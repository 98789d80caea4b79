package de.brilaro.vfs;

import de.brilaro.lib.io.vfs.FileSystemException;

/**
 * Thrown when a {@link VFSURI} is wrapped whose item does not exist.
 */
public class EntityNotFoundException extends FileSystemException {

    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String message) {
        // Takes only a message; there is no constructor with a cause.
        super(message);
    }
}
