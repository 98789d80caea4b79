package de.brilaro.lib.io.ifs;

import java.nio.ByteBuffer;

/**
 * A transaction that also writes blob data; onWriteBlob receives the extra bytes to append and
 * onWriteMetaData writes the struct metadata.
 */
public interface IOWriteBlobTransaction  extends IOTransaction {

    /**
     * <p/>
     * will be called while a lock is in place, except this structure has a txenhanced quality. In
     * this case the lock must be exclusively for this thread. While this method is executed, other
     * threads may get structures in form of StructIO but must synchronize themself. here we need
     * to write the data of the blob structure, e.g. for array based usage new blocks needs to be
     * enlisted here etc.
     * <p/>
     * This method is allowed to modify blob data structure of this volume.
     *
     * @param acceptedBufferSizeToWrite the buffer of write in spe. This is the extra amount of
     *                                  data. The bytebuffer needs to be set to writing mode. Don't
     *                                  rewrite what is already written.
     */
    public void onWriteBlob(ByteBuffer acceptedBufferSizeToWrite);

    /**
     * Receives the struct whose metadata is written; nothing in this interface fixes whether it
     * runs before or after onWriteBlob.
     */
    public void onWriteMetaData(StructIO v);
}
