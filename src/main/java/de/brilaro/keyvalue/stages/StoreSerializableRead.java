/*
 * Reads an entry written by StoreSerializableWrite, which is Java object serialization led by a
 * null flag.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;

public class StoreSerializableRead<Type> implements ICustomTransactionStage<IReadContext, Type> {


    @Override
    public Type process(IReadContext context) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(context.getAsInputStream());
        // The ObjectInputStream constructor already reads the serialization stream header, so a
        // corrupt or empty entry fails here, before the try block.
        ObjectInputStream dis = new ObjectInputStream(bis);

        try {
            // A leading true marks a stored null.
            if (dis.readBoolean()) {
                return null;// was null
            }
            // The cast is unchecked, so a type mismatch only shows up where the caller uses the
            // result.
            return (Type) dis.readObject();
        } finally {
            dis.close();
        }

    }
}
