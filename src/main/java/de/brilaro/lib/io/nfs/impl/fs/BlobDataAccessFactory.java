/*
 * Chooses the blob access implementation from the transaction's transfer class and opens it on the
 * given file. The input types open the file for reading, and the output types create the file or
 * truncate it.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import de.brilaro.lib.io.nfs.IOTransferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Creates the blob access object matching the transfer class of a transaction.
 * 
 */
public class BlobDataAccessFactory {
	/**
	 * The casts are unchecked. They hold because each branch pairs a transfer class with the blob
	 * type whose getDAO returns exactly that class.
	 */
	@SuppressWarnings("unchecked")
	public <E> AbsBlobImpl<E> createAccess(File file,
			IOTransferable<E> transferable, boolean enforceReadOnByQuota)
			throws IOException {
		AbsBlobImpl<E> impl = null;
		// Classes are compared with ==, so only the six listed classes match. Subclasses of them,
		// and any other type, reach the IllegalArgumentException branch, and no file is opened in
		// that case.
		Class<E> klass = transferable.getTransferClass();
		if (klass == LocatedReadableByteChannel.class) {
			impl = (AbsBlobImpl<E>) new BlobReadChannel(file);
		} else if (klass == LocatedWriteableByteChannel.class) {
			impl = (AbsBlobImpl<E>) new BlobWriteChannel(file);
		} else if (klass == DataInputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobDataInputStream(file);
		} else if (klass == DataOutputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobDataOutputStream(file);
		} else if (klass == ObjectInputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobObjectInputStream(file);
		} else if (klass == ObjectOutputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobObjectOutputStream(file);
		} else {
			throw new IllegalArgumentException("unsupported transfer type: "
					+ klass);
		}
		return impl;
	}
}
