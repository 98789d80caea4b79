/*
 * Holds a run of equally sized records of one class as a single byte block and turns that block
 * into instances. The class is loaded by name and created through its no-argument constructor.
 * Each instance reads or writes only its own slice of the block, while the whole block moves in
 * and out of buffers as one struct.
 */
package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RAMField implements StructIO {
    private int _fieldSize;
    private int _fieldCount;
    private byte[] _rawStructData;
    private String _cname;

    public RAMField(int fieldSize, int fieldCount, String classname) {
        _fieldSize = fieldSize;
        _fieldCount = fieldCount;
        // Record i occupies bytes fieldSize*i up to fieldSize*(i+1); with size 16 and count 3 the
        // block is 48 bytes and record 2 covers 32 to 48.
        _rawStructData = new byte[fieldCount * fieldSize];
        _cname = classname;
    }

    public StructIO[] deserialize() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
        StructIO[] instances = new StructIO[_fieldCount];
        Class<?> clazz = Class.forName(_cname);
        ByteBuffer bb = ByteBuffer.wrap(_rawStructData);
        for (int i = 0; i < _fieldCount; i++) {
            Object instance = clazz.newInstance();
            StructIO struct = (StructIO) instance;
            ((Buffer) bb).position(_fieldSize * i);
            ((Buffer) bb).mark();
            ((Buffer) bb).limit(bb.position() + _fieldSize);
            // Each pass ends with the limit at (i+1)*fieldSize, exactly where the next record
            // starts, so the next position can be set before the limit is widened.
            struct.readFromBuffer(bb);
            instances[i] = struct;
        }
        return instances;
    }

    public StructIO[] serializeEmpty() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
        //serialize empty with a buffer
        StructIO[] instances = new StructIO[_fieldCount];
        Class<?> clazz = Class.forName(_cname);
        ByteBuffer bb = ByteBuffer.wrap(_rawStructData);
        for (int i = 0; i < _fieldCount; i++) {
            Object instance = clazz.newInstance();
            StructIO struct = (StructIO) instance;
            ((Buffer) bb).position(_fieldSize * i);
            ((Buffer) bb).mark();
            ((Buffer) bb).limit(bb.position() + _fieldSize);
            struct.writeToBuffer(bb);
            instances[i] = struct;
        }
        return instances;
    }


    @Override
    public int structSize() {
        return _rawStructData.length;
    }

    @Override
    public void readFromBuffer(ByteBuffer in) throws IOException {
        // Copies exactly structSize bytes; if fewer remain in the buffer, get throws
        // BufferUnderflowException.
        in.get(_rawStructData);
    }

    @Override
    public void writeToBuffer(ByteBuffer out) throws IOException {
        out.put(_rawStructData);
    }
}
