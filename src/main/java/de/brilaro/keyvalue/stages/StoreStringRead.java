/*
 * Reads a string written by StoreStringWrite, which is a null flag followed by one modified UTF-8
 * string.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;

public class StoreStringRead implements ICustomTransactionStage<IReadContext, String> {

    @Override
    public String process(IReadContext context) throws Exception {
        DataInputStream dis = new DataInputStream(context.getAsInputStream());
        try {
            // A true flag means the stored string was null.
            if (dis.readBoolean()) {
                return null;
            }
            return dis.readUTF();
        } finally {
            dis.close();
        }
    }
}
