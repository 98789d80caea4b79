/*
 * Times how each IOManager implementation performs on a Volume. For every manager it writes
 * WRITE_ENTRIES blobs with small key and metadata records and reads them back in order. It then
 * separately runs interleaved writes and reads on a thread pool, printing the elapsed milliseconds
 * of each run. The static fields hold the thread count, item count, entry count, test file and
 * random blob shared by all runs. benchAll with parameters overwrites them before running.
 * KeyDummy and MetaDummy are the fixed-size key and metadata records passed through the
 * transactions.
 */
package de.brilaro.lib.io.ifs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Benchmark IFS
 */
public class IFS_Bench
{
    /**
     * Mutable defaults read by every run; benchAll with parameters replaces them for all later
     * calls too.
     */
    public static int THREAD_COUNT=10;

    public static int ITEM_COUNT = 100;

    public static int WRITE_ENTRIES = 200;


    /**
     * Selectors for bench; any other value makes bench run nothing for each manager.
     */
    public static final int BENCH_SINGLE_READ_WRITES = 0; //sequential read/write
    public static final int BENCH_SINGLE_READ_WRITES_THREAD = 1; // concurrent read/write
   

    /**
     * Default test file in the user's home directory; each bench run deletes it before opening a
     * Volume.
     */
    private static File TESTFILE = new File(System.getProperty("user.home") + "/testifs.bin");

    private static byte[] BLOB;

    /**
     * Random contents with byte 0 forced to 1, so readers can tell a copied blob from their zeroed
     * scratch array.
     */
    static
    {
        Random rand = new Random();
        BLOB = new byte[1920000];
        rand.nextBytes(BLOB);
        BLOB[0] = 1;
    }

    public static void main(String[] args)
    {
        benchAll();
    }

    /**
     * Replaces every static setting, regenerating BLOB at blobSize with the same byte-0 marker,
     * then runs both benchmarks.
     */
    public static void benchAll(int threadCount,int itemCount,int writeEntries,String testFile,int blobSize)
    {
        THREAD_COUNT=threadCount;
        ITEM_COUNT = itemCount;
        WRITE_ENTRIES=writeEntries;
        TESTFILE = new File(testFile);
        Random rand = new Random();
        BLOB = new byte[blobSize];
        rand.nextBytes(BLOB);
        BLOB[0] = 1;
        benchAll();
    }

    public static void benchAll()
    {
        System.out.println("BENCHMARK - PLEASE WAIT");
        // One instance of each manager, reused by both benchmark types in this order.
        IOManager[] managers = new IOManager[]
                {
                        new ByteArrayVMBuffer(),
                        new MALLOCBuffer(),
                        new MMAPBuffer(),
                        new MMAPBufferCRW(),
                };

        try
        {
            bench(BENCH_SINGLE_READ_WRITES, TESTFILE, managers);
            bench(BENCH_SINGLE_READ_WRITES_THREAD, TESTFILE, managers);
        }
        catch(Exception e)
        {
            // Checked failures are rethrown unchecked, so a failure in the sequential run skips
            // the threaded one.
            throw new RuntimeException(e);
        }
    }

    public static void bench(int benchtype, File volume, IOManager[] managers) throws Exception
    {
        long s;
        // One configuration, built from the current static settings, serves every manager in this
        // call.
        VolumeConfiguration cfg = createDefaultBenchConfiguration();

        for(int i = 0; i < managers.length; i++)
        {
            IOManager io = managers[i];
            switch(benchtype)
            {
                case BENCH_SINGLE_READ_WRITES:

                    // Deleting the file before each Volume keeps one manager's data from reaching
                    // the next.
                    volume.delete();
                    Volume v = new Volume(volume, io, cfg);
                    s = start();
                    // The read timing follows the write on the same open volume, so the reads look
                    // up the entries just written.
                    bench_sequentialWrite(v);
                    stop("Sequential Write: " + io, s);
                    s = start();
                    bench_sequentialRead(v);
                    stop("Sequential Read: " + io, s);
                    v.close();
                    break;

                case BENCH_SINGLE_READ_WRITES_THREAD:
                    volume.delete();
                    v = new Volume(volume, io, cfg);
                    s = start();
                    bench_threadReadWrite(v);
                    stop("Threaded Read/Write: " + io, s);
                    v.close();
                    break;
            }
        }
    }

    private static long start()
    {
        return System.currentTimeMillis();
    }

    /**
     * Prints the label with the milliseconds elapsed since s, the value start returned.
     */
    private static void stop(String m, long s)
    {
        long dif = System.currentTimeMillis() - s;
        System.out.println(m + ", Time: " + dif + " ms");
    }
    /**
     * Submits WRITE_ENTRIES*2 tasks: even i writes key i, odd i reads key i-1, so WRITE_ENTRIES
     * 200 gives 400 tasks over keys 0, 2, ..., 398. The tasks run on THREAD_COUNT threads in no
     * fixed order, so a read can start before its write has finished.
     */
    private static void bench_threadReadWrite(final Volume v)
    {
        ExecutorService pool = Executors.newFixedThreadPool(THREAD_COUNT);
        // One scratch array is shared by all reading tasks.
        final byte TMPBB[] = new byte[BLOB.length];
        for(int i = 0; i < WRITE_ENTRIES*2; i++)
        {
            if (i%2==0) //write
            {
                final int currentVal = i;
                final  byte b=(byte) i;
                pool.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        v.executeTransaction(new IOWriteBlobTransaction()
                        {
                            @Override
                            public StructIO getPrimaryKey(Volume v)
                            {
                                KeyDummy kd = new KeyDummy();
                                kd.type = currentVal;
                                return kd;
                            }

                            @Override
                            public void onWriteBlob(ByteBuffer bb)
                            {
                                bb.put(BLOB);
                            }

                            @Override
                            public void onWriteMetaData(StructIO metaData)
                            {
                                MetaDummy md = (MetaDummy) metaData;
                                // The metadata encodes the key: key 6 gets type 1006 and type2
                                // 2006.
                                md.type = currentVal + 1000;
                                md.type2 = currentVal + 2000;
                            }

                            @Override
                            public void onTransactionFailed(Volume v, StructIO pk, Throwable th)
                            {
                                
                            }

                            @Override
                            public void onTransactionSuccess(Volume v, StructIO pk)
                            {
                              
                            }
                        });
                    }
                });

            }
            else //read
            {

                // Pairs this read with the write submitted in the previous iteration.
                final int currentVal = i-1;
                final  byte b=(byte) currentVal;
                pool.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        final MetaDummy md = new MetaDummy();
                        md.type = currentVal + 1000;
                        md.type2 = currentVal + 2000;

                        final KeyDummy kd = new KeyDummy();
                        kd.type = currentVal;

                        final MetaDummy metaData = (MetaDummy) v.getMetaData(kd);

                        v.executeTransaction(new IOReadBlobTransaction()
                        {
                            @Override
                            public StructIO getPrimaryKey(Volume v)
                            {
                                return kd;
                            }

                            @Override
                            public void onRead(StructIO metaData)
                            {
                                
                            }

                            @Override
                            public void onRead(ByteBuffer bb)
                            {
                                // Zeroing byte 0 first means a nonzero byte 0 afterwards came from
                                // a stored blob, whose byte 0 is 1; bb.get fills the whole array,
                                // so the buffer must hold at least BLOB.length bytes.
                                TMPBB[0]=0;
                                bb.get(TMPBB);
                                if (TMPBB[0]!=0)
                                {
                                  
                                }
                                else
                                    System.err.println("WARN: very likely that arrays are not the same: "+ v);
                            }

                            @Override
                            public void onTransactionFailed(Volume v, StructIO pk, Throwable th)
                            {
                                
                            }

                            @Override
                            public void onTransactionSuccess(Volume v, StructIO pk)
                            {
                               
                            }
                        });
                    }
                });
            }
        }

        try
        {
            // shutdown accepts no new tasks, then awaitTermination blocks up to 10000 seconds for
            // the queued ones and returns after that even if some remain.
            pool.shutdown();
            pool.awaitTermination(10000, TimeUnit.SECONDS);
        }
        catch(InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes keys 0 to WRITE_ENTRIES-1 one at a time on the calling thread, each with the whole
     * BLOB and metadata key+1000 and key+2000.
     */
    private static void bench_sequentialWrite(final Volume v)
    {
        final int howMany = WRITE_ENTRIES;

        for(int i = 0; i < howMany; i++)
        {
            final int currentVal = i;
            final byte b=(byte) i;
            v.executeTransaction(new IOWriteBlobTransaction()
            {
                @Override
                public StructIO getPrimaryKey(Volume v)
                {
                    KeyDummy kd = new KeyDummy();
                    kd.type = currentVal;
                    return kd;
                }

                @Override
                public void onWriteBlob(ByteBuffer bb)
                {
                    bb.put(BLOB);
                }

                @Override
                public void onWriteMetaData(StructIO metaData)
                {
                    MetaDummy md = (MetaDummy) metaData;
                    md.type = currentVal + 1000;
                    md.type2 = currentVal + 2000;
                }

                @Override
                public void onTransactionFailed(Volume v, StructIO pk, Throwable th)
                {
                    
                }

                @Override
                public void onTransactionSuccess(Volume v, StructIO pk)
                {
                    
                }

            });
        }
    }
    /**
     * Reads keys 0 to WRITE_ENTRIES-1 in order, copying each blob into one scratch array and
     * warning when byte 0 does not show the blob marker.
     */
    private static void bench_sequentialRead(final Volume v)
    {
        final byte[] TMPBB = new byte[BLOB.length];
        final int from=0;
        final int to=WRITE_ENTRIES;
        for(int i = from; i < to; i++)
        {
            final int currentVal = i;
            final  byte b=(byte) i;
            final  MetaDummy md = new MetaDummy();
            md.type = currentVal + 1000;
            md.type2 = currentVal + 2000;

            final  KeyDummy kd = new KeyDummy();
            kd.type = currentVal;

            final MetaDummy metaData = (MetaDummy) v.getMetaData(kd);

            v.executeTransaction( new IOReadBlobTransaction()
            {
                @Override
                public StructIO getPrimaryKey(Volume v)
                {
                    return kd;
                }

                @Override
                public void onRead(StructIO metaData)
                {
                }

                @Override
                public void onRead(ByteBuffer bb)
                {
                    TMPBB[0]=0;
                    bb.get(TMPBB);
                    if (TMPBB[0]!=0)
                    {
                                              
                    }
                    else
                        System.err.println("WARN: very likely that arrays are not the same: "+ v);
                }

                @Override
                public void onTransactionFailed(Volume v, StructIO pk, Throwable th)
                {
                    
                }

                @Override
                public void onTransactionSuccess(Volume v, StructIO pk)
                {
                    
                }
            });
        }
    }

    private static VolumeConfiguration createDefaultBenchConfiguration()
    {
        // ITEM_COUNT, then 4 and 8, which equal the structSize of KeyDummy and MetaDummy, then the
        // blob size and the record class names.
        VolumeConfiguration cfg = new VolumeConfiguration(ITEM_COUNT,4, 8, BLOB.length, KeyDummy.class.getName(), MetaDummy.class.getName());
        return cfg;
    }

    /**
     * Metadata record of two ints, 8 bytes, read and written in the same order: type, then type2.
     */
    static class MetaDummy implements StructIO
    {

        public int type;

        public int type2;

        @Override
        public int structSize()
        {
            return 4+4;
        }

        @Override
        public void readFromBuffer(ByteBuffer in) throws IOException
        {
            type=in.getInt();
            type2=in.getInt();
        }

        @Override
        public void writeToBuffer(ByteBuffer out) throws IOException
        {
            out.putInt(type);
            out.putInt(type2);
        }
    }

    /**
     * Key record of one int. equals and hashCode look only at type, so a freshly built KeyDummy
     * with the same type equals the one used at write time.
     */
    static class KeyDummy implements StructIO
    {

        public int type;

        @Override
        public int structSize()
        {
            return 4;
        }

        @Override
        public void readFromBuffer(ByteBuffer in) throws IOException
        {
            type=in.getInt();
        }

        @Override
        public void writeToBuffer(ByteBuffer out) throws IOException
        {
            out.putInt(type);
        }

        @Override
        public boolean equals(Object o)
        {
            if(o == null || getClass() != o.getClass()) return false;

            KeyDummy keyDummy = (KeyDummy) o;

            if(type != keyDummy.type) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Consistent with equals, since equal types give equal hashes; type 5 hashes to 684.
            return type+679;
        }
    }

}
