/*
 * Reads an entry as one eight-byte big-endian long.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreLongRead implements ICustomTransactionStage<IReadContext, Long> {


    @Override
    public Long process(IReadContext context) throws Exception {
        DataInputStream dis = new DataInputStream(context.getAsInputStream());
        try {
            // Throws EOFException if the entry holds fewer than eight bytes.
            return dis.readLong();
        } finally {
            dis.close();
        }

    }
}
