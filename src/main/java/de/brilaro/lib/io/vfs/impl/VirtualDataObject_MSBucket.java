package de.brilaro.lib.io.vfs.impl;

import de.brilaro.lib.io.vfs.UnkownOperationException;
import de.brilaro.lib.io.vfs.VFSURI;

/**
 * Container object for a media store bucket; it offers no operations of its own.
 */
public class VirtualDataObject_MSBucket extends AbsDataObject {

	private MediaStoreBucket mBucket;

	/**
	 * Creates a vdo for a media store bucket.
	 * 
	 * @param fs
	 *            owning file system
	 * @param uri
	 *            uri of this vdo
	 * @param name
	 *            name of this vdo
	 * @param bucket
	 *            the media store bucket
	 * @param container
	 *            true if this vdo is a container
	 */
	protected VirtualDataObject_MSBucket(AbsDataFileSystem fs, VFSURI uri, String name, MediaStoreBucket bucket, boolean container) {
		super(fs, uri, name, container);
		mBucket = bucket;
	}

	@Override
	public <E> E getOperation(Class<E> operationClass) throws UnkownOperationException {
		// No operation is supported, so every request throws.
		throw new UnkownOperationException(this, operationClass);
	}

	@Override
	public <E> boolean hasOperation(Class<E> operationClass) {
		return false;
	}

}
