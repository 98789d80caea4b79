/*
 * Stores one boolean as a single byte, 1 for true and 0 for false, in the format StoreBooleanRead
 * reads back.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreBooleanWrite implements ICustomTransactionStage<IWriteContext, Void> {
    private boolean mData;

    public StoreBooleanWrite(boolean data) {
        mData = data;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {
        DataOutputStream dos = new DataOutputStream(context.getAsOutputStream());
        try {
            dos.writeBoolean(mData);
            // Flushes before closing so that the byte reaches the context stream.
            dos.flush();
        } finally {
            dos.close();
        }

        return null;
    }
}
