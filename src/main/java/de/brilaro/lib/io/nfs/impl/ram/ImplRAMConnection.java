/*
 * Keeps named partitions and their keyed Data entries in memory as a PersistenceConnection. Both
 * read and write go through process, which picks an object-stream adapter by the transferable's
 * transfer class, lets the transferable act on it, then commits or reports the failure and closes
 * the adapter. Only ObjectInputStream and ObjectOutputStream transfers are handled, and openDirect
 * rejects every class. Methods that call checkAlreadyClosed throw an IOException once close has
 * run. Reported sizes count only the byte arrays in Data, not payloads.
 */
package de.brilaro.lib.io.nfs.impl.ram;

import android.content.Context;

import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.Partition;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.Quota;
import de.brilaro.lib.io.nfs.impl.fs.AbsBlobImpl;
import de.brilaro.lib.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ImplRAMConnection implements PersistenceConnection
{

   
    /**
     * Partition name to partition record; partitionCreate adds entries, while partitionDelete and
     * dropAll remove them.
     */
    private HashMap<String, PartitionImpl> mDatabase = new HashMap<String, PartitionImpl>();

    private BlobDataAccessFactory mBlobFactory = new BlobDataAccessFactory();

    /**
     * Set by close and never reset; checkAlreadyClosed reads it.
     */
    private boolean mClosed;

    /**
     * An unknown partition is an error here, while an unknown key in a known partition yields
     * null.
     */
    private Data lookupData(String partition, Key hc) throws IOException
    {
        PartitionImpl part = mDatabase.get(partition);
        if (part == null)
        {
            throw new IOException("partition does not exist: " + partition);
        }

        Data data = part.content.get(hc);
        return data;
    }

    @Override
    public <E> E openDirect(String partition, Key hc, Class<E> clazz) throws IOException
    {
        // The closed check comes first, so a closed connection reports that instead of the
        // unsupported class.
        checkAlreadyClosed();
        throw new IllegalArgumentException("the given class is of an unsupported type: " + clazz);
    }

    /**
     * The adapter is chosen by the transferable's transfer class; the read flag only decides
     * whether a missing entry gets stored, and it is passed on to the factory and to
     * updateReferences.
     */
    private <E> void process(String partition, Key hc, IOTransferable<E> transferable, boolean read)
            throws IOException
    {
        checkAlreadyClosed();

        if (transferable == null)
        {
            throw new IllegalArgumentException("transaction cannot be null");
        }

        AbsBlobImpl<E> blob = null;
        PartitionImpl partImpl = mDatabase.get(partition);

        // The quota is null when the partition was created without options, and it is handed to
        // updateReferences as it is.
        Quota quota = partImpl.quota;

        Data data = partImpl.content.get(hc);
        // A miss gives an empty entry, but only a write stores it, so a read of an absent key
        // leaves exists returning false.
        if (data == null)
        {
            data = new Data();
            if (!read)
            {
                partImpl.content.put(hc, data);
            }
        }

        // Any Throwable from creating, updating, transacting or committing is logged, passed to
        // onFail and rethrown as an IOException; onCommit runs only if onTransact returned
        // normally.
        try
        {
            blob = mBlobFactory.createAccess(data, transferable, read);
            blob.updateReferences(quota, read, hc);
            transferable.onTransact(blob);
            transferable.onCommit();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            Log.e(getClass(), t);
            transferable.onFail(t);
            throw new IOException(t);
        }
        finally
        {
            // The blob is null when the factory threw. Closing runs on success and on failure
            // alike; a close failure goes to onFail but is not rethrown, so a committed transfer
            // still returns normally.
            if (blob != null)
            {
                try
                {
                    blob.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    Log.e(getClass(), t);
                    transferable.onFail(t);
                }
            }
        }
    }

    @Override
    public <E> void read(String partition, Key hc, IOTransferable<E> transferable) throws IOException
    {
        process(partition, hc, transferable, true);
    }

    @Override
    public <E> void write(String partition, Key hc, IOTransferable<E> transferable) throws IOException
    {
        process(partition, hc, transferable, false);
    }

    @Override
    public void delete(String partition, Key hc) throws IOException
    {
        checkAlreadyClosed();
        PartitionImpl part = mDatabase.get(partition);
        if (part == null)
        {
            throw new IOException("partition is unkown");
        }
        // Removing a key that is not present changes nothing and does not fail.
        part.content.remove(hc);
    }

    @Override
    public boolean exists(String partition, Key hc) throws IOException
    {
        checkAlreadyClosed();
        PartitionImpl part = mDatabase.get(partition);
        // Unlike delete, an unknown partition answers false instead of throwing.
        if (part == null)
            return false;
        return part.content.containsKey(hc);
    }

    @Override
    public void partitionCreate(String partition, PartitionOptions options) throws IOException
    {
        checkAlreadyClosed();
        PartitionImpl part = mDatabase.get(partition);
        // Creating a name that already exists fails instead of replacing its content.
        if (part != null)
        {
            throw new IOException("partition already exists");
        }
        part = new PartitionImpl();
        part.name = partition;
        part.content = new HashMap<Key, ImplRAMConnection.Data>();
        if (options != null)
        {
            // Without options the quota stays null.
            part.quota = options.quota;
        }
        mDatabase.put(partition, part);

    }

    @Override
    public void partitionDelete(String partition) throws IOException
    {
        checkAlreadyClosed();
        PartitionImpl part = mDatabase.get(partition);
        if (part == null)
        {
            throw new IOException("partition is unkown");
        }
        mDatabase.remove(partition);

    }

    @Override
    public boolean partitionExists(String partition) throws IOException
    {
        checkAlreadyClosed();
        return mDatabase.containsKey(partition);
    }

    @Override
    public long getUsedBytes(String partition) throws IOException
    {
        checkAlreadyClosed();
        long l = 0;
        PartitionImpl part = mDatabase.get(partition);
        if (part == null)
        {
            throw new IOException("partition is unkown");
        }
        // Adds up byte-array lengths, and entries holding only a payload add 0; entries of 10
        // bytes and 0 bytes give 10.
        for (Data data : part.content.values())
        {
            l += data.length();
        }
        return l;
    }

    @Override
    public long getUsedBytes(String partitionName, Key hc) throws IOException
    {
        checkAlreadyClosed();
        Data data = lookupData(partitionName, hc);
        // A missing key gives 0, but a missing partition throws from lookupData.
        return data != null ? data.length() : 0;
    }

    @Override
    public List<Partition> getPartitions() throws IOException
    {
        checkAlreadyClosed();
        ArrayList<Partition> parts = new ArrayList<Partition>();
        // The new list holds the partition records themselves, but later adds or removals in
        // mDatabase do not change it.
        parts.addAll(mDatabase.values());
        return parts;
    }
    @Override
    public Context getAndroidContext() {
        // This in-memory store has no Android context, so it returns null.
        return null;
    }
    @Override
    public void dropAll() throws IOException
    {
        checkAlreadyClosed();
        mDatabase.clear();
    }

    @Override
    public Iterator<Key> listEntries(String partition) throws IOException
    {
        checkAlreadyClosed();
        // The iterator runs over the live key set, so a write of a new key or a delete during
        // iteration can make it throw ConcurrentModificationException.
        return mDatabase.get(partition).content.keySet().iterator();
    }

    @Override
    public boolean isSynchron()
    {
        // Every operation finishes before it returns.
        return true;
    }

    @Override
    public void close() throws IOException
    {
        // Only the flag changes; the stored partitions and entries stay in memory.
        mClosed = true;
    }

    @Override
    public boolean isClosed() throws IOException
    {
        return mClosed;
    }

    @Override
    public void flush(String namespace) throws IOException
    {
        // nothing to do here
    }

    private void checkAlreadyClosed() throws IOException
    {
        if (mClosed)
            throw new IOException("The connection has been already closed");
    }

    /**
     * One stored entry: data holds raw bytes, which length counts, and payload holds the object
     * that the object-stream adapters pass through.
     */
    public static class Data
    {

        public byte[] data;
        public Object payload;
        public boolean usePayload;

        public long length()
        {
            // payload-only entries carry no byte data
            return data == null ? 0 : data.length;
        }

    }

    /**
     * Partition record that getPartitions hands out; partitionCreate sets its fields directly.
     */
    private static class PartitionImpl implements Partition
    {
        public String name;

        public Quota quota;

        public HashMap<Key, Data> content;

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public Quota getQuota()
        {
            return quota;
        }
    }
}
