/*
 * Reads an entry as one four-byte big-endian int.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreIntRead implements ICustomTransactionStage<IReadContext, Integer> {


    @Override
    public Integer process(IReadContext context) throws Exception {
        DataInputStream dis = new DataInputStream(context.getAsInputStream());
        try {
            // Throws EOFException if the entry holds fewer than four bytes.
            return dis.readInt();
        } finally {
            dis.close();
        }

    }
}
