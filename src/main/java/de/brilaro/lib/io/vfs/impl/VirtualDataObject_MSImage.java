/*
 * Wraps a media store image as a non-container data object whose only supported operation is
 * OperationLocalFile. The object itself implements that operation and exposes the image's data
 * string as its local path.
 */
package de.brilaro.lib.io.vfs.impl;

import de.brilaro.lib.io.vfs.UnkownOperationException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.ops.OperationLocalFile;

import java.io.File;

public class VirtualDataObject_MSImage extends AbsDataObject implements OperationLocalFile {
    private MediaStoreImage mImage;

    protected VirtualDataObject_MSImage(AbsDataFileSystem filesystem, VFSURI uri, String title, MediaStoreImage img) {
        super(filesystem, uri, title, false);
        mImage = img;
    }

    @Override
    public <E> E getOperation(Class<E> operationClass) throws UnkownOperationException {
        if (!hasOperation(operationClass)) {
            throw new UnkownOperationException(this, operationClass);
        }
        // This unchecked cast holds because hasOperation admits only OperationLocalFile, which
        // this class implements.
        return (E) this;
    }

    @Override
    public <E> boolean hasOperation(Class<E> operationClass) {
        return operationClass == OperationLocalFile.class;
    }

    @Override
    public File getFile() {
        return new File(mImage.data);
    }

    @Override
    public String getAbsolutePath() {
        return mImage.data;
    }
}
