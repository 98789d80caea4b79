/*
 * Stores a list of strings as a null flag, then the element count, then each string in writeUTF
 * form. StoreStringListRead reads that format back.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;
import java.util.List;

public class StoreStringListWrite implements ICustomTransactionStage<IWriteContext, Void> {
    private List<String> mData;

    public StoreStringListWrite(List<String> data) {
        mData = data;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {
        DataOutputStream dos = new DataOutputStream(context.getAsOutputStream());
        try {
            if (mData == null) {
                // Only the flag is written for a null list.
                dos.writeBoolean(true);
            } else {
                dos.writeBoolean(false);
                // For example, ["a", "bc"] takes 1 flag byte plus a 4-byte count plus 3 bytes plus
                // 4 bytes, which is 12 bytes in all.
                dos.writeInt(mData.size());
                for (int i = 0; i < mData.size(); i++) {
                    // writeUTF throws UTFDataFormatException for a string whose encoding exceeds
                    // 65535 bytes. It also throws NullPointerException on a null element.
                    dos.writeUTF(mData.get(i));
                }
            }

            dos.flush();
        } finally {
            dos.close();
        }

        return null;
    }
}
