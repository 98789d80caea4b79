/*
 * Read stage that hands the entry's input stream, wrapped in a DataInputStream, to a
 * caller-supplied ISerializer. It returns whatever value that serializer decodes.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.io.DataInputStream;
import java.io.InputStream;

public class StoreCGSerializerRead<E> implements ICustomTransactionStage<IReadContext, E> {

    private ISerializer<E> mSerializer;

    public StoreCGSerializerRead(ISerializer<E> mSer) {
        this.mSerializer = mSer;
    }

    @Override
    public E process(IReadContext context) throws Exception {
        InputStream os = context.getAsInputStream();
        try {
            DataInputStream dis = new DataInputStream(os);
            // The stored format is whatever the matching serializer writes in
            // StoreCGSerializerWrite.
            E value = mSerializer.deserialize(dis);
            dis.close();
            return value;
        } finally {
            // Closes the underlying stream in the finally block so that it is also released when
            // deserialize throws.
            os.close();
        }
    }
}
