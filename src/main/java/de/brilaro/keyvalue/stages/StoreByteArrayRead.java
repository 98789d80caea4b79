/*
 * Reads an entire entry into a byte array whose size is the entry's size.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;
import java.io.InputStream;

public class StoreByteArrayRead implements ICustomTransactionStage<IReadContext, byte[]> {

    @Override
    public byte[] process(IReadContext context) throws Exception {
        // The long size is narrowed to an int; a size of 0 gives an empty array.
        byte[] bytes = new byte[(int) context.getSize()];
        InputStream is = context.getAsInputStream();
        try {
            // readFully throws EOFException if the stream supplies fewer bytes than the size
            // reported.
            new DataInputStream(is).readFully(bytes);
        } finally {
            is.close();
        }
        return bytes;
    }

}
