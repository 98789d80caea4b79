/*
 * Stores a string as a null flag followed by its writeUTF form, so a null string round-trips as
 * null.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;

public class StoreStringWrite implements ICustomTransactionStage<IWriteContext, Void> {
    private String mData;

    public StoreStringWrite(String data) {
        mData = data;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {
        DataOutputStream dos = new DataOutputStream(context.getAsOutputStream());
        try {
            if (mData == null) {
                dos.writeBoolean(true);
            } else {
                dos.writeBoolean(false);
                // For example, "hi" takes 1 flag byte plus a 2-byte length plus 2 bytes, which is
                // 5 bytes; encodings over 65535 bytes throw UTFDataFormatException.
                dos.writeUTF(mData);
            }

            dos.flush();
        } finally {
            dos.close();
        }

        return null;
    }
}
