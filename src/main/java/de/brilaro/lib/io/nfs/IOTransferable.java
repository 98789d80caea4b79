package de.brilaro.lib.io.nfs;

import java.io.IOException;

/**
 * We have a particular problem on Android with bitmaps: since they internally use the NDK to store the stuff in native
 * heap, chances are pretty high, that one does not even have enough memory to create more than a few bitmaps at a time.
 * A Bitmap allocates its bitmap data
 * dynamically or ahead, which is decided at class loading time. So even if we read the data chunk wise (which is the
 * best performing approach for disk), we still need to assemble the image into a continuous bitmap, which is a very bad
 * situation, causing an OOME very fast in all demands. So on the one hand digestion of data batch wise is a nice goal,
 * solves (or at least fragments) problems with big and nasty data blobs, because then we wouldn't have to keep whole
 * blobs in ram, but on the other hand, processing these chunks is kind of a hard problem. The following interface tries
 * to solve that problem by assuming such an operation internally, in which the open, read, and stream phase is executed,
 * while we can call a subroutine method in which we can manipulate the read stream. <br/>
 * <br/>
 * For example, to set up an OutputStream (manipulating data rows on flight) we could do:
 * 
 * <pre>
 * connection.write(partition, key, new IOTransferable&lt;FileWriter&gt;() {
 * 
 *     public Class&lt;FileWriter&gt; getTransferClass() {
 *         return FileWriter.class;
 *     }
 * 
 *     public void onTransact(BlobData&lt;FileWriter&gt; data) throws IOException {
 *         // retrieve output file descriptor
 *         FileWriter out = data.getDataAccessObject(0);
 * 
 *         // retrieve the input file
 *         LineNumberReader reader = new LineNumberReader(new FileReader(inFilename));
 * 
 *         String row = reader.readLine();
 * 
 *         while (row != null) {
 *             row += &quot;que desu&quot;;
 *             out.write(row + reader.getNewLine());
 *             row = reader.readLine();
 *         }
 * 
 *         // close input
 *         reader.close();
 *     }
 * 
 *     public void onFail(Throwable t) {
 * 
 *     }
 * 
 *     public void onCommit() {
 *         System.out.println(&quot;successfuly saved file&quot;);
 *     }
 * });
 * </pre>
 * 
 * And or read from the backend must literally the same methods and handling.<br/>
 * <br/>
 * 
 * 
 * An implementation must not rely that {@link #onTransact(BlobData)} is not called within the main thread.
 * 
 * @param <E>
 *              the type of the data access object of the {@link BlobData}. 
 */
public interface IOTransferable<E> {

    /**
     * Creates a new stream or buffer and uses the implicit logic to fill the data. This method is called within a transaction,
     * which is valid until this method returns.
     * @param data
     *          the data input to read from or to the data output to write from.
     * @throws IOException
     *              if anything went bad.
     */
    public void onTransact(BlobData<E> data) throws IOException;
    
    /**
     * This method is called, if the complete transactional logic did not throw
     * any IOExceptionas long as no exception occured.
     */
    public void onCommit();
    
    /**
     * This method is called if an IOException occured while a transaction.
     * @param t
     *              the throwable, which occured while IO.
     */
    public void onFail(Throwable t);
    
    /**
     * This returns the class of the data input or the data output byte buffer.
     * @return
     *          the class of the data which is managed.
     */
    public Class<E> getTransferClass();
    
}
