/*
 * Stores one long as eight big-endian bytes, in the format StoreLongRead reads back.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreLongWrite implements ICustomTransactionStage<IWriteContext, Void> {
    private long mData;

    public StoreLongWrite(long data) {
        mData = data;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {
        DataOutputStream dos = new DataOutputStream(context.getAsOutputStream());
        try {
            dos.writeLong(mData);
            // Flushes before closing so that all eight bytes reach the context stream.
            dos.flush();
        } finally {
            dos.close();
        }

        return null;
    }
}
