/*
 * Stores one int as four big-endian bytes, in the format StoreIntRead reads back.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreIntWrite implements ICustomTransactionStage<IWriteContext, Void> {
    private int mData;

    public StoreIntWrite(int data) {
        mData = data;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {
        DataOutputStream dos = new DataOutputStream(context.getAsOutputStream());
        try {
            dos.writeInt(mData);
            // Flushes before closing so that all four bytes reach the context stream, for example
            // 0x00 0x00 0x01 0x00 for 256.
            dos.flush();
        } finally {
            dos.close();
        }

        return null;
    }
}
