/*
 * Represents a purely virtual container or leaf entry that supports no operations, so hasOperation
 * is always false and getOperation always throws UnkownOperationException.
 */
package de.brilaro.lib.io.vfs.impl;

import de.brilaro.lib.io.vfs.UnkownOperationException;
import de.brilaro.lib.io.vfs.VFSURI;

public class VirtualDataObject_Virtual extends AbsDataObject {
    protected VirtualDataObject_Virtual(AbsDataFileSystem filesystem, VFSURI uri, String name, boolean isContainer) {
        super(filesystem, uri, name, isContainer);
    }


    @Override
    public <E> E getOperation(Class<E> operationClass) throws UnkownOperationException {
        throw new UnkownOperationException(this, operationClass);
    }

    @Override
    public <E> boolean hasOperation(Class<E> operationClass) {
        return false;
    }

}
