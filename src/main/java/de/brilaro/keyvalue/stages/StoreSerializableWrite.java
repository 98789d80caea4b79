/*
 * Stores any object with Java object serialization, written after a boolean flag so that a null
 * value can be kept as a negative entry.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;

public class StoreSerializableWrite implements ICustomTransactionStage<IWriteContext, Void> {
    private Object mData;

    public StoreSerializableWrite(Object data) {
        mData = data;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {

        BufferedOutputStream bos = new BufferedOutputStream(context.getAsOutputStream());
        // Creating the ObjectOutputStream writes the serialization stream header first, so even a
        // null value produces a header plus the flag.
        ObjectOutputStream dos = new ObjectOutputStream(bos);

        try {
            if (mData == null) {
                // A flag of true alone stands for null, which the reader turns back into null.
                dos.writeBoolean(true);// we store negatives as well
            } else {
                dos.writeBoolean(false);
                // writeObject requires the object graph to be Serializable; otherwise it throws
                // NotSerializableException.
                dos.writeObject(mData);
            }
            dos.flush();
            // Both streams are flushed so that the buffered bytes reach the context before close.
            bos.flush();
        } finally {
            dos.close();
        }

        return null;
    }
}
