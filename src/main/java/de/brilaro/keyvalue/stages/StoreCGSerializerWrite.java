/*
 * Write stage that hands the entry's output stream, wrapped in a DataOutputStream, to a
 * caller-supplied ISerializer for the held value. The matching read stage decodes it with the same
 * serializer type.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class StoreCGSerializerWrite<E> implements ICustomTransactionStage<IWriteContext, Void> {

    /**
     * Value to encode; any null handling is left to the serializer.
     */
    private E mValue;
    private ISerializer<E> mSerializer;

    public StoreCGSerializerWrite(E value, ISerializer<E> ser) {
        mValue = value;
        mSerializer = ser;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {

        OutputStream os = context.getAsOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(os);
            mSerializer.serialize(dos, mValue);
            // Closing the DataOutputStream flushes what the serializer wrote through to the
            // context stream.
            dos.close();
        } finally {
            // Closes the underlying stream in the finally block so that it is also released when
            // serialize throws.
            os.close();
        }


        return null;
    }
}
