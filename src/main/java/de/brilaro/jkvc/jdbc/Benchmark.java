/*
 * Measures write and read throughput of two key-value stores, a disk LRU store and an H2 backed
 * JDBC store. For each blob size it stores about 1000 MiB of random blobs and reads them back.
 * main runs the LRU benchmark first, then the JDBC one. Each registers its provider under a name,
 * creates a session from SessionManager and calls benchWithQuota for blob sizes from 32 MiB down
 * to 4 KiB. The static file field is shared by both runs and is only assigned while still null.
 * The JDBC run ends by comparing the session's counted size against a recalculated one.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.io.NullOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;

import java.io.File;
import java.util.Random;

public class Benchmark
{
    public static void main(String[] args) throws Exception
    {

        performBenchmarkLRU();
        performBenchmarkJDBC();
    }

    /**
     * Runs the benchmark against an H2 backed JDBC session provider and afterwards checks the size accounting.
     */
    private static void performBenchmarkJDBC() throws Exception
    {
        if (file == null)
        {
            file = new File(System.getProperty("java.io.tmpdir"), "filedb");
        }
        // Capacity is 128 MiB, well below the roughly 1000 MiB that each benchWithQuota call
        // writes.
        new JDBCSessionProviderBuilder().configureH2(file).setTable("testtable2").setCapacity(128 * 1024 * 1024)
                .register("test2");
        Session sess = SessionManager.createSession("test2");
        JDBCSession asJDBC = (JDBCSession) sess;
        asJDBC.setLogGC(false);
        try
        {
            benchWithQuota(sess, 32 * 1024 * 1024);
            benchWithQuota(sess, 16 * 1024 * 1024);

            benchWithQuota(sess, 4 * 1024 * 1024);
            benchWithQuota(sess, 1 * 1024 * 1024);

            benchWithQuota(sess, 512 * 1024);

            benchWithQuota(sess, 16 * 1024);
            benchWithQuota(sess, 4 * 1024);
        } finally
        {
            sess.close();
        }

        /* check for the valid accounting */
        long counted = asJDBC.getSize();
        long realsize = asJDBC.calculateSize();
        if (counted != realsize)
        {
            throw new InternalError("test is inconsistent: " + counted + " vs real " + realsize);
        }

    }

    /**
     * Runs the benchmark against the disk LRU session provider.
     */
    private static void performBenchmarkLRU() throws Exception
    {
        if (file == null)
        {
            file = new File(System.getProperty("java.io.tmpdir"), "filedbLRU");
        }
        new DiskSessionProviderBuilder().setDirectory(file).setCapacity(128 * 1024 * 1024).register("test3");
        Session lruSess = SessionManager.createSession("test3");
        try
        {
            benchWithQuota(lruSess, 32 * 1024 * 1024);
            benchWithQuota(lruSess, 16 * 1024 * 1024);

            benchWithQuota(lruSess, 4 * 1024 * 1024);
            benchWithQuota(lruSess, 1 * 1024 * 1024);

            benchWithQuota(lruSess, 512 * 1024);

            benchWithQuota(lruSess, 16 * 1024);
            benchWithQuota(lruSess, 4 * 1024);
        } finally
        {
            lruSess.close();
        }
    }

    /**
     * Writes num copies of one random blob under keys test0 to test(num-1), timing the writes,
     * then reads every key back and times the reads, printing MB and MB/s for both phases.
     */
    public static void benchWithQuota(Session sess, int blobSize) throws Exception
    {

        byte[] blob = new byte[blobSize];
        Random data = new Random(System.currentTimeMillis());
        data.nextBytes(blob);

        // Entry count chosen so that each call writes about 1000 MiB; integer division truncates,
        // e.g. 32 MiB blobs give 1048576000 / 33554432 = 31 entries, and 4 KiB blobs give 256000.
        long num = (1000L * 1024L * 1024L) / blob.length;

        long start = System.nanoTime();

        for (int i = 0; i < num; i++)
        {
            Entry e = new Entry();
            e.setBytes("data", blob, 0, blob.length);
            // Keys are the same test0, test1, ... for every blob size, so a later call overwrites
            // keys written by an earlier call.
            sess.put("test" + i, e);
        }
        double dtms = (System.nanoTime() - start) / 1000.0 / 1000.0;
        // num is long, so the int length is widened and the product is computed in long
        // arithmetic.
        long totalBytes = blob.length * num;
        double mBytesWritten = ((double) totalBytes) / 1024.0 / 1024.0;

        // Only sizes strictly above 1 MiB are printed in MB; exactly 1 MiB prints as 1024KB.
        System.out.println("blob-size " + (blobSize > 1024 * 1024 ? (blobSize / 1024f / 1024f) + "MB" : (blobSize / 1024) + "KB") + ": written " + mBytesWritten + " mbytes in " + dtms + "ms which is " + (float) (mBytesWritten / ((double) dtms / 1000d)) + " mbytes/s");

        start = System.nanoTime();
        long readBytes = 0;
        for (int i = 0; i < num; i++)
        {
            Result r = sess.get("test" + i);
            // Keys whose get returns null are skipped, so the read total counts only entries still
            // present and can be lower than the written total.
            if (r != null)
            {
                NullOutputStream nos = new NullOutputStream();
                // The blob stream is copied into a sink that discards it, and the value transfer
                // returns is added to the read total.
                readBytes += UtilIO.transfer(r.getBinaryStream("data"), nos);
            }
        }

        dtms = (System.nanoTime() - start) / 1000.0 / 1000.0;
        mBytesWritten = ((double) readBytes) / 1024.0 / 1024.0;
        System.out.println("blob-size " + (blobSize > 1024 * 1024 ? (blobSize / 1024f / 1024f) + "MB" : (blobSize / 1024) + "KB") + ": read " + mBytesWritten + " mbytes in " + dtms + "ms which is " + mBytesWritten / ((double) dtms / 1000d) + " mbytes/s");
    }

    public static File file;
}
