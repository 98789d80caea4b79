package de.brilaro.lib.io.nfs;

import java.io.IOException;

/**
 * This interface technically defines the read and write operations of a particular blob type. One can
 * use a data input and output stream combination to persist the data in an externalizable manner. This
 * allows such blob formats to be stored on other file hierarchies using adapted connections even from
 * third party implementations.
 *
 * @param <In> 
 *          the input stream type which allows reading data. Can be {@link DataInputStream},
 *          {@link ByteBuffer} or anything else implementing a read logic.
 * @param <Out>
 *          the output stream type which allows writing data. Can be {@link DataOutputStream},
 *          {@link ByteBuffer} or anything else implementing a write logic.        
 */
public interface Externalizable<In, Out> {

    /**
     * Calls the extern management logic by using this stream and converts it to the 
     * internal object representation. This code is subject to change by any changes within 
     * the class code. One should provide a serialVersionID to prevent exceptions by 
     * class changes if the same API can be used to decode older formats by different methods, e.g.
     * by checking the Version or currentTimeMillis.
     * @param in
     *              the data input stream to use. The connection may wrap it by buffered and additional logic.
     * @throws IOException
     *              if anything went wrong.
     */
    public void read(In in) throws IOException;

    /**
     * Simillar to {@link #read(Object)}, one should provide a method to convert the 
     * class attributes into a externally readable and maybe constant format. The written format 
     * should specify a minor and a major version, so later update or read operations can determine
     * if they are compatible. 
     * @param out
     *              the data output stream to write to. The connection should wrap it by a buffered
     *              stream and some additional logic.
     * @throws IOException
     *              if something went wrong.
     */
    public void write(Out out) throws IOException;
}
