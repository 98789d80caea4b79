package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface StructIO {
    /**
     * Marker value that a structure returns from structSize instead of a byte count.
     */
    public final static int STRUCTSIZE = -1;

    /**
     * a static structure must have STRUCTSIZE as its size, a dynamic until nowworks
     * data struct can give an exact value and its implementors must prove it to be right
     *
     * @return the length of the struct in bytes
     */
    public int structSize();


    /**
     * @param in the buffer may already with a skip offset, here is this interpreted as the data struct offset
     * @throws java.io.IOException  an io error has occurred. This erread is fatal.
     */
    public void readFromBuffer(ByteBuffer in) throws IOException;

    /**
     * @param out the buffer may already with a skip offset, here is this interpreted as the data struct offset
     * @throws java.io.IOException  an io error has occurred. This write is fatal.
     */
    public void writeToBuffer(ByteBuffer out) throws IOException;

}
