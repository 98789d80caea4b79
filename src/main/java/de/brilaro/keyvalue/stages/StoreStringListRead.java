/*
 * Reads a string list written by StoreStringListWrite, which is a null flag, then an int count,
 * then that many modified UTF-8 strings.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class StoreStringListRead implements ICustomTransactionStage<IReadContext, List<String>> {

    @Override
    public List<String> process(IReadContext context) throws Exception {
        DataInputStream dis = new DataInputStream(context.getAsInputStream());
        try {
            // A true flag means the stored list was null.
            if (dis.readBoolean()) {
                return null;
            }
            // The count sizes the list up front; a count of 0 gives an empty, non-null list.
            int len = dis.readInt();
            ArrayList<String> result = new ArrayList<String>(len);
            for (int i = 0; i < len; i++) {
                // Each readUTF reads a two-byte length followed by that many encoded bytes.
                result.add(dis.readUTF());
            }
            return result;
        } finally {
            dis.close();
        }
    }
}
