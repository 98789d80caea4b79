/*
 * Enforces a byte limit on one data partition by evicting entries, keeping a usage record per key
 * in a separate meta partition. onCreate must run first: it names both partitions, creates the
 * meta partition if needed and builds the two comparators. beforeRead and beforeWrite update the
 * key's record through track. beforeWrite first checks used bytes plus the new size against the
 * limit and, if it is exceeded, purgeFor deletes data entries in oldest-access or fewest-access
 * order. beforeDelete drops the key's record, and onDestroy releases the connection.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Externalizable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.io.nfs.Quota;
import de.brilaro.lib.io.nfs.SynchronousPersistenceView;
import de.brilaro.lib.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * your own ring buffer. All i have is a partition, and limit.
 * so keep track of which file is used, stored at the meta partition.
 */
public class QuotaRingBuffer extends AbsQuota {
    public static final int PURGE_OLDEST = 0;
    public static final int PURGE_LEAST_READ = 1;
    private static final String QUOTA_RB = "QUOTA_RB_";
    /**
     * Every field marked transient is set up again in onCreate; mMaxToUse and mMode are the only
     * non-transient state.
     */
    private transient String mMetaPartition;
    private transient String mDataPartition;
    private long mMaxToUse;
    private int mMode;
    private transient PersistenceConnection mPersistence;
    private transient SynchronousPersistenceView<Externalizable<DataInputStream, DataOutputStream>> mViewExternalizable;
    private transient Comparator<RingBufferMeta> mCompOldest;
    private transient Comparator<RingBufferMeta> mCompLeastRead;

    /**
     * maxBytes is the limit checked in beforeWrite; purgeMode is PURGE_OLDEST or PURGE_LEAST_READ,
     * and any value other than PURGE_OLDEST sorts by access count.
     */
    protected QuotaRingBuffer(long maxBytes, int purgeMode) {
        super(2);
        mMaxToUse = maxBytes;
        mMode = purgeMode;
    }

    /**
     * Leaves mMaxToUse at 0 and mMode at PURGE_OLDEST, so with these defaults any write that
     * brings used plus bytes above 0 starts a purge.
     */
    protected QuotaRingBuffer() {
        super(2);
    }

    @Override
    public void beforeRead(Key hc, long bytes) throws Quota.QuotaException, IOException {

        // Reads count as accesses too, so they refresh lastAccessedAt and raise accessCount.
        track(hc);
    }

    @Override
    public void beforeWrite(Key hc, long bytes) throws Quota.QuotaException, IOException {
        long used = mPersistence.getUsedBytes(mDataPartition);
        // Example: limit 16 MiB, 15 MiB used and a 2 MiB write give 17 MiB, which is over the
        // limit, so purgeFor(2 MiB) runs and aims to free the full write size, not only the 1 MiB
        // overrun.
        long future = used + bytes;

        if (future > mMaxToUse) {
            Log.d(getClass(), "Quota is exceeded (", future, ">", mMaxToUse, "), going into garbage cycle...");
            purgeFor(bytes);
        }
        track(hc);
    }

    /**
     * Read-modify-write of the key's record. An existing record is loaded; a new one starts at
     * count 0 with createdAt set to now. The count is then raised and lastAccessedAt set to now
     * before the record is written back, so a key's first access stores accessCount 1.
     */
    private void track(Key hc) throws IOException {
        RingBufferMeta rbm = new RingBufferMeta();
        if (mPersistence.exists(mMetaPartition, hc)) {
            rbm = (RingBufferMeta) mViewExternalizable.read(mMetaPartition, hc, rbm);

        } else {
            rbm.accessCount = 0;
            rbm.createdAt = System.currentTimeMillis();
        }

        rbm.accessCount++;
        rbm.lastAccessedAt = System.currentTimeMillis();

        mViewExternalizable.write(mMetaPartition, hc, rbm);

    }

    private void purgeFor(long bytes) throws IOException {
        // Candidates come from the meta partition, so only keys that have passed through track can
        // be evicted.
        Iterator<Key> it = mPersistence.listEntries(mMetaPartition);

        ArrayList<RingBufferMeta> tmp = new ArrayList<RingBufferMeta>();
        while (it.hasNext()) {
            Key hc = it.next();

            RingBufferMeta rbm = new RingBufferMeta();
            rbm = (RingBufferMeta) mViewExternalizable.read(mMetaPartition, hc, rbm);
            if (rbm == null) {
                // A listed key without a readable record aborts the purge with an unchecked
                // exception.
                throw new RuntimeException("the store gives me bullshit");
            }
            // The key is not part of the serialized record, so it is attached here for the size
            // lookup and delete below.
            rbm.relatedHashCode = hc;
            tmp.add(rbm);
        }
        Comparator<RingBufferMeta> cmp;
        if (mMode == PURGE_OLDEST) {
            cmp = mCompOldest;
        } else {
            cmp = mCompLeastRead;
        }
        // Both comparators sort ascending, so the front of the list holds the least recently
        // accessed or least accessed entries.
        Collections.sort(tmp, cmp);
        long removed = 0;
        // Deletes from the front until the summed sizes reach bytes; if all entries together are
        // smaller, every listed data entry is deleted. Example: sizes of 1, 1 and 3 MiB with bytes
        // = 2 MiB delete only the first two.
        for (int i = 0; i < tmp.size(); i++) {
            RingBufferMeta meta = tmp.get(i);
            long size = mPersistence.getUsedBytes(mDataPartition, meta.relatedHashCode);
            Log.d(getClass(), "...purging file with ", size, " bytes");
            mPersistence.delete(mDataPartition, meta.relatedHashCode);
            removed += size;
            if (removed >= bytes) {
                //removed enough
                break;
            }
        }
        Log.d(getClass(), "...garbage cycle finished, released ", removed, " bytes");

    }

    @Override
    public void beforeDelete(Key hc, long bytes) throws Quota.QuotaException, IOException {
        // The existence check skips keys that were never tracked.
        if (mPersistence.exists(mMetaPartition, hc)) {
            mPersistence.delete(mMetaPartition, hc);
        }
    }

    private String getMetaPartition(String partName) {
        // Example: partition "images" gets the meta partition "QUOTA_RB_images".
        return QUOTA_RB + partName;
    }

    @Override
    public void onCreate(PersistenceConnection persistence, String partition) throws Quota.QuotaException, IOException {
        mMetaPartition = getMetaPartition(partition);
        mDataPartition = partition;

        // The meta partition is created only once and reused by later onCreate calls; copyOnWrite
        // and the small persistence class apply to it alone.
        if (!persistence.partitionExists(mMetaPartition)) {
            PartitionOptions options = new PartitionOptions();
            options.copyOnWrite = true;
            options.persistenceClass = PartitionOptions.CLASS_NORMAL_SMALL;
            persistence.partitionCreate(mMetaPartition, options);
        }

        mViewExternalizable = PersistenceManager.getExternalizableConnection(persistence);
        mPersistence = persistence;

        // Both comparators return -1, 0 or 1 rather than casting the long difference to int, where
        // a difference such as 2^32 would become 0.
        mCompOldest = new Comparator<RingBufferMeta>() {
            @Override
            public int compare(RingBufferMeta lhs, RingBufferMeta rhs) {
                long l = lhs.lastAccessedAt - rhs.lastAccessedAt;
                return l > 0 ? 1 : (l < 0 ? -1 : 0);
            }
        };

        mCompLeastRead = new Comparator<RingBufferMeta>() {
            @Override
            public int compare(RingBufferMeta lhs, RingBufferMeta rhs) {
                long l = lhs.accessCount - rhs.accessCount;
                return l > 0 ? 1 : (l < 0 ? -1 : 0);
            }
        };
    }

    @Override
    public void onDestroy() throws Quota.QuotaException, IOException {
        // After this the before-hooks need onCreate again, since they dereference these fields.
        mPersistence = null;
        mViewExternalizable = null;
    }


}
