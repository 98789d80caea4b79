/*
 * Reads an entry as a single boolean byte, where a nonzero byte means true.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreBooleanRead implements ICustomTransactionStage<IReadContext, Boolean> {


    @Override
    public Boolean process(IReadContext context) throws Exception {
        DataInputStream dis = new DataInputStream(context.getAsInputStream());
        try {
            // Throws EOFException if the entry is empty.
            return dis.readBoolean();
        } finally {
            dis.close();
        }

    }
}
