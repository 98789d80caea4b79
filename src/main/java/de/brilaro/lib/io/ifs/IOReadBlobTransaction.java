package de.brilaro.lib.io.ifs;

import java.nio.ByteBuffer;

/**
 * Callbacks for reading an entry, looked up through getPrimaryKey.
 */
public interface IOReadBlobTransaction extends IOTransaction
{
   
    /**
     * read the metadata into a fresh record.
     *
     * @param metaData instance of the metadata class, filled with karma.
     */
    public void onRead(StructIO metaData);

    /**
     * read the blob into a freshly created buffer.
     *
     * @param bb the ByteBuffer, containing its karma - don't touch this
     *           buffer, clone or copy it!
     */
    public void onRead(ByteBuffer bb);
}
