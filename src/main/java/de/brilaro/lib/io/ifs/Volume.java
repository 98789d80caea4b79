/*
 * Stores fixed-size rows in one file laid out as a header, then one key slot per row, then one
 * metadata slot per row, then one blob slot per row. When a volume is opened, all keys and
 * metadata are read into RAM arrays and indexed in a hash map from key to row slot. A read looks a
 * key up and loads that row's blob. A write either reuses the key's row or claims the next row in
 * a ring, evicting whatever key held it, and the ring position is rewritten in the file header
 * each time so it survives reopening. A read-write lock guards the map while separate reentrant
 * locks serialize whole transactions, and close drops the in-memory tables.
 */
package de.brilaro.lib.io.ifs;

import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Volume
{
    /**
     * Map value for one key: index is the row shared by the key, metadata and blob regions, and
     * metaData is the same object stored in _metaData at that index, so filling it in place
     * changes the cached row.
     */
    class FieldHolder
    {
        public StructIO metaData;
        public int index;
    }

    private VolumeHeader _header;
    private StructIO[] _keys;
    private StructIO[] _metaData;
    /**
     * Lookup from key struct to its row; it depends on the key type's equals and hashCode and is
     * rebuilt from _keys by fillKeyHashtable.
     */
    private HashMap<StructIO, FieldHolder> _primaryKey = new HashMap<StructIO, FieldHolder>();
    private static final boolean mLogTransactionTimes = false;

    /**
     * Starts true and is only set false by fillKeyHashtable, which both constructors reach; close
     * sets it back to true.
     */
    private boolean _closed = true;

    // lokale startpositionen
    private int _offsetHeader;

    /**
     * Absolute byte positions of the three per-row regions, set by calcImportantOffsets once the
     * header is known.
     */
    private int _offsetKeyFields;
    private int _offsetMetaDataFields;
    private int _offsetBlobFields;

    private final File _file;
    private final IOManager _io;
    private final RandomAccessFile _rf;

    /**
     * _writeLock and _readLock serialize whole transactions, while _r and _w below guard only the
     * key map and _keys array.
     */
    private ReentrantLock _writeLock = new ReentrantLock();
    private ReentrantLock _readLock = new ReentrantLock();
    private ReentrantReadWriteLock _rwl = new ReentrantReadWriteLock();
    private Lock _r = _rwl.readLock();
    private Lock _w = _rwl.writeLock();
    private boolean _dynamicBlobGrowth = true;

    /**
     * Taken from the IO manager; when false, writes also use _readLock, so reads and writes
     * exclude one another.
     */
    private final boolean _concurrentReadWrite;
    /**
     * Byte offset of lastRow inside the header: the sum of the first six field lengths, 5 + 5*4 =
     * 25.
     */
    private static final int LAST_ROW_INDEX_OFFSET = Utils.sum(VolumeHeader.FIELD_LENGTHS, 5);

    /**
     * Opens an existing volume: the IO manager is initialised on the file before the header and
     * RAM fields are loaded through it.
     */
    public Volume(File f, IOManager io) throws FileNotFoundException, IOException
    {

        _file = f;
        _io = io;

        if (f == null)
            throw new IllegalArgumentException("please no null file");

        if (!f.exists())
            throw new IllegalArgumentException("the given volume does not exist " + f);

        _rf = new RandomAccessFile(f, "rw");
        io.init(_rf, _rf.getChannel());

        loadHeaderAndRAMFields();
        _concurrentReadWrite = io.concurrentReadWrite();
        Log.d(this.getClass(), "volume created " + this);
    }

    /**
     * Creates a new volume; the file must not exist yet, and opening it in rw mode creates it.
     * allocFile sizes the file before the IO manager is initialised, then the header and empty key
     * and metadata regions are written.
     */
    public Volume(File f, IOManager io, VolumeConfiguration configuration) throws FileNotFoundException, IOException
    {
        _file = f;
        _io = io;

        if (f == null)
            throw new IllegalArgumentException("please no null file");

        if (f.exists())
            throw new IllegalArgumentException("the given volume does already exist " + f);

        _rf = new RandomAccessFile(f, "rw");

        allocFile(configuration);
        // allocate IO
        io.init(_rf, _rf.getChannel());

        createIndex(configuration);
        // create Index w.r.t. Volume-Configuration
        _concurrentReadWrite = io.concurrentReadWrite();
        Log.d(this.getClass(), "volume created " + this);
    }

    public VolumeHeader getHeader()
    {
        return _header;
    }

    /**
     * Regions follow each other with no gaps. Example: the header is 541 bytes (5 + 6*4 + 256 +
     * 256); with maxRowCount 100, fieldSizeKey 16 and fieldSizeMetaData 8, keys start at 541,
     * metadata at 2141 and blobs at 2941.
     */
    private void calcImportantOffsets()
    {
        _offsetHeader = 0;
        _offsetKeyFields = _offsetHeader + _header.structSize();
        _offsetMetaDataFields = _header.structSize() + _header.maxRowCount * _header.fieldSizeKey;
        _offsetBlobFields = _offsetMetaDataFields + _header.maxRowCount * _header.fieldSizeMetaData;
    }

    /**
     * The header must be read first because every later offset and field size comes from it; a
     * wrong magic or version makes readFromBuffer throw IOException.
     */
    private void loadHeaderAndRAMFields() throws IOException
    {
        int headerLength = VolumeHeader.getTotalHeaderLength();
        _rf.seek(0);
        ByteBuffer bb;

        bb = _io.load(0, headerLength);

        _header = new VolumeHeader();
        _header.readFromBuffer(bb);

        // now we can calc
        calcImportantOffsets();

        if (!_dynamicBlobGrowth)
        {
            // do some checks
            int assumedFileSize = assumedFileSize();
            int currentSize = (int) _rf.length();
            if (assumedFileSize != currentSize)
                throw new IOException(
                        "The volume header looks great, but it's size is broken, what happenend? file="
                                + _file + " file_size=" + currentSize + ", assumed size="
                                + assumedFileSize);
        } else
        {
            // With growth allowed, blob space is only written as rows are used, so the file length
            // does not follow from the row count.
            logD("WARN: no filesize check possible because volume will grow until the given limit");
        }

        // The key type name is kept as fixed-width bytes in the header and turned back into a
        // string for RAMField; the whole key region is read in one load and split into maxRowCount
        // structs.
        RAMField keyFields = new RAMField(_header.fieldSizeKey,
                _header.maxRowCount, Utils.FIX_UTF8toString(_header.keyType));

        try
        {
            bb = _io.load(_offsetKeyFields, keyFields.structSize());

            keyFields.readFromBuffer(bb); // in the buffer
            // read from the buffer and create a struct for each byte blob
            _keys = keyFields.deserialize();
            logD("instantiated " + _keys.length + " key-objects with a struct size of "
                    + Utils.formatAmountsOfData(keyFields.structSize()));
        } catch (Exception e)
        {
            // SHOULD NOT HAPPEN
            throw new RuntimeException(e);
        }

        RAMField metaDataFields = new RAMField(_header.fieldSizeMetaData,
                _header.maxRowCount, Utils.FIX_UTF8toString(_header.metaDataType));

        try
        {
            bb = _io.load(_offsetMetaDataFields, metaDataFields.structSize());

            metaDataFields.readFromBuffer(bb);// in the buffer
            // read from the buffer and create a struct for each byte blob
            _metaData = metaDataFields.deserialize();
            logD("instantiated " + _metaData.length + " metadata-objects with a struct size of "
                    + Utils.formatAmountsOfData(metaDataFields.structSize()));
        } catch (Exception e)
        {
            // SHOULD NOT HAPPEN
            throw new RuntimeException(e);
        }

        // Must run after both arrays are filled, since it pairs _keys[i] with _metaData[i].
        fillKeyHashtable();
    }

    private void createIndex(VolumeConfiguration config) throws IOException
    {
        // A header built from the configuration starts with lastRow -1, so the first new key gets
        // row 0.
        _header = new VolumeHeader(config);
        /*
         * now we can calc where to store the RAM things (fields)
         */
        calcImportantOffsets();

        /*
         * create and save header
         */
        ByteBuffer bb = _io.prepareBufferForWrite(0, _header.structSize());
        _header.writeToBuffer(bb);
        _io.store(0, bb);

        RAMField keyFields = new RAMField(_header.fieldSizeKey,
                _header.maxRowCount, Utils.FIX_UTF8toString(_header.keyType));

        try
        {
            // The empty key structs become the in-memory keys, and a buffer sized to the whole key
            // region is stored at the key region's offset.
            _keys = keyFields.serializeEmpty();

            bb = _io.prepareBufferForWrite(0, keyFields.structSize());
            _io.store(_offsetKeyFields, bb);

        } catch (Exception e)
        {
            // SHOULD NOT HAPPEN
            throw new RuntimeException(e);
        }

        RAMField metaDataFields = new RAMField(_header.fieldSizeMetaData, _header.maxRowCount,
                Utils.FIX_UTF8toString(_header.metaDataType));

        try
        {
            _metaData = metaDataFields.serializeEmpty();

            bb = _io.prepareBufferForWrite(0, metaDataFields.structSize());
            _io.store(_offsetMetaDataFields, bb);

        } catch (Exception e)
        {
            // SHOULD NOT HAPPEN
            throw new RuntimeException(e);
        }

        fillKeyHashtable();

    }

    /**
     * Every row gets an entry, including unused ones. If two rows hold equal keys, the later row
     * replaces the earlier one in the map, so only the later row can be reached by that key. It
     * also marks the volume open.
     */
    private void fillKeyHashtable()
    {
        _primaryKey.clear();
        for (int i = 0; i < _header.maxRowCount; i++)
        {
            FieldHolder holder = new FieldHolder();
            holder.index = i;
            holder.metaData = _metaData[i];
            _primaryKey.put(_keys[i], holder);
        }
        _closed = false;
    }

    private ByteBuffer prepareBufferForWrite(int pos, int len)
    {
        return _io.prepareBufferForWrite(pos, len);
    }

    /**
     * Shared side of the read-write lock, so lookups may run together but not while _w is held for
     * a map change.
     */
    private FieldHolder getFieldHolder(StructIO key)
    {
        _r.lock();
        try
        {
            return _primaryKey.get(key);
        } finally
        {
            _r.unlock();
        }
    }

    /**
     * Advances the ring position and writes it straight into the file header through
     * RandomAccessFile, not through the IO manager. Example with maxRowCount 3: lastRow -1 gives
     * 0, 0 gives 1, and 2 wraps to 0. The caller holds _w, so two callers cannot get the same row.
     */
    private int getNextFreeStoreIndex() throws IOException
    {
        _rf.seek(LAST_ROW_INDEX_OFFSET);
        int nextrow = _header.lastRow;
        nextrow++;
        if (nextrow == _header.maxRowCount)
            nextrow = 0;
        _header.lastRow = nextrow;
        _rf.writeInt(nextrow);
        return nextrow;
    }

    /**
     * Checks, if the given key is available in the database. If the key is not available, the
     * next slot is assigned to it, replacing the key previously stored there. If the key is
     * available, the current storage index is returned.
     * 
     * @param key
     * @return the storage index for the given key
     * @throws IOException
     */
    private int prepareForInsertOrUpdateNextRow(StructIO key) throws IOException
    {

        int indexToUse;
        _w.lock();
        try
        {
            FieldHolder holder = _primaryKey.get(key);
            if (holder == null)
            {
                indexToUse = getNextFreeStoreIndex();

                // Claiming a row evicts the key that sat there: its map entry is dropped and the
                // new key takes over the same metadata object, which the write transaction then
                // overwrites.
                StructIO unneededKey = _keys[indexToUse];
                StructIO unneededMeta = _metaData[indexToUse];
                FieldHolder newHolder = new FieldHolder();
                newHolder.index = indexToUse;
                newHolder.metaData = unneededMeta;

                _primaryKey.remove(unneededKey);
                _primaryKey.put(key, newHolder);
                _keys[indexToUse] = key;

            } else
            {
                indexToUse = holder.index;
            }

            return indexToUse;
        } finally
        {
            _w.unlock();
        }

    }

    /**
     * Reads the metaData for the given key
     * 
     * @param key
     * @return {@link StructIO} metaData for the given key or <code>NULL</code> if the key wasn't
     *         found.
     */
    public StructIO getMetaData(StructIO key)
    {

        // Returns the live metadata object of the row, not a copy, so a later write to the same
        // row changes what the caller holds.
        FieldHolder holder = getFieldHolder(key);
        return holder == null ? null : holder.metaData;
    }

    private ReentrantLock getWriteLock()
    {
        // With concurrent IO, writes have their own lock and can run alongside reads; otherwise
        // both kinds share _readLock.
        return _concurrentReadWrite ? _writeLock : _readLock;
    }

    private ReentrantLock getReadLock()
    {
        return _readLock;
    }

    /**
     * Returns the start position of the blob entry for the entry idx
     * 
     * @param idx
     *            entity position
     * @return byte offset of the blob for the given entity
     */
    private int lookupPositionForBlob(int idx)
    {
        // Example: with blobs at 2941 and fieldSizeBlob 1000, row 2 starts at 4941.
        return _offsetBlobFields + _header.fieldSizeBlob * idx;

    }

    /**
     * Returns the start position for the metaData entry refering the entry idx
     * 
     * @param idx
     *            entity position
     * @return byte offset of the metaData for the given entity
     */
    private int lookupPositionForMetaData(int idx)
    {
        return _offsetMetaDataFields + _header.fieldSizeMetaData * idx;
    }

    /**
     * Returns the start position of the key entry for the entry idx
     * 
     * @param idx
     *            entity position
     * @return byte offset of the key storage for the given entity
     */
    private int lookupPositionForKey(int idx)
    {

        return _offsetKeyFields + _header.fieldSizeKey * idx;

    }

    /**
     * When blobs may grow, only the header length is reserved; the fixed branch sizes the file up
     * front from assumedFileSize.
     */
    private void allocFile(VolumeConfiguration config) throws IOException
    {
        _header = new VolumeHeader(config);
        if (_dynamicBlobGrowth)
        {
            _rf.setLength(VolumeHeader.getTotalHeaderLength());
        } else
        {
            _rf.setLength(assumedFileSize());
        }
    }

    private int assumedFileSize()
    {

        return _header.structSize() // header
                + _header.maxRowCount * _header.fieldSizeBlob + // blob-field
                (_header.maxRowCount * _header.fieldSizeMetaData) // metadata
                + (_header.maxRowCount * _header.fieldSizeMetaData) // selection
        ;
    }

    /**
     * Read path: checks preconditions, serializes on _readLock, and looks the key up. It passes
     * first the metadata struct and then the loaded blob buffer to onRead before reporting
     * success. An unknown key is reported through onTransactionFailed with a null exception. Any
     * exception, including one from a callback, is logged and reported together with the key if it
     * was already obtained.
     */
    public void executeTransaction(IOReadBlobTransaction read)
    {

        checkPreconditions(read);

        StructIO tmp = null;
        getReadLock().lock();

        try
        {
            StructIO key = read.getPrimaryKey(this);
            tmp = key;
            if (key == null)
                throw new IllegalStateException("You must not return a null key");
            FieldHolder fh = getFieldHolder(key);
            if (fh == null)
            {
                read.onTransactionFailed(this, key, null);
                return;
            }

            read.onRead(fh.metaData);
            int offset = lookupPositionForBlob(fh.index);

            ByteBuffer bb = _io.load(offset, _header.fieldSizeBlob);

            read.onRead(bb);
            read.onTransactionSuccess(this, key);
        } catch (Exception e)
        {
            logE("can't execute the transaction because of an unexpected error");
            e.printStackTrace();
            read.onTransactionFailed(this, tmp, e);
            return;
        } finally
        {
            getReadLock().unlock();
        }
    }

    /**
     * A null transaction throws at once; on a closed volume the failure is logged and reported to
     * the transaction with an IllegalStateException.
     */
    private void checkPreconditions(IOTransaction trans)
    {
        if (trans == null)
            throw new IllegalArgumentException("please no null transactions");

        if (_closed)
        {
            logE("You can't execute transactions on a closed volume: " + this);
            trans.onTransactionFailed(this, null, new IllegalStateException("volume closed"));
        }
    }

    /**
     * Write path: gives the key a row (its existing one or the next ring slot) and lets the
     * transaction fill the metadata struct in place. It then stores key, metadata and blob in that
     * order at the row's three offsets.
     */
    public void executeTransaction(IOWriteBlobTransaction write)
    {
        checkPreconditions(write);

        StructIO tmp = null;
        boolean newKey = false;
        getWriteLock().lock();
        try
        {
            StructIO key = write.getPrimaryKey(this);
            tmp = key;
            if (key == null)
                throw new IllegalStateException("You must not return a null key");

            // Recorded before the row is claimed, so the rollback below undoes only rows this call
            // added.
            newKey = getFieldHolder(key) == null;
            prepareForInsertOrUpdateNextRow(key);

            FieldHolder fh = getFieldHolder(key);
            if (fh == null)
                throw new IllegalStateException(
                        "the fieldholder is null, prepareForInsertOrUpdateNextRow has not taken care");

            StructIO metaData = fh.metaData;
            if (metaData == null)
                throw new IllegalStateException(
                        "The lookup hash seems to be broken, "
                                + "because there was no metadata found for the given key");

            write.onWriteMetaData(metaData);
            // the call back asks for fillin the metadata-struct
            // write out the key into its field

            int row = fh.index;
            int offset = lookupPositionForKey(row);
            ByteBuffer bb = prepareBufferForWrite(offset, _header.fieldSizeKey);

            // The key must fill its field exactly; a shorter or longer struct is rejected before
            // anything of this row is stored.
            if (bb.remaining() != key.structSize())
                throw new IllegalStateException("The key struct doesn't fit to the field length"
                        + " " + key + ", struct_size=" + key.structSize() + " field_size="
                        + bb.remaining());

            key.writeToBuffer(bb);

            _io.store(offset, bb);

            offset = lookupPositionForMetaData(row);
            bb = prepareBufferForWrite(offset, _header.fieldSizeMetaData);
            if (bb.remaining() != metaData.structSize())
                throw new IllegalStateException("The metaData struct doesn't fit to the field "
                        + "length " + metaData + ", struct_size=" + metaData.structSize()
                        + " field_size=" + bb.remaining());
            metaData.writeToBuffer(bb);

            _io.store(offset, bb);

            offset = lookupPositionForBlob(fh.index);
            bb = prepareBufferForWrite(offset, _header.fieldSizeBlob);

            // The transaction fills the blob buffer itself, and whatever it leaves there is stored
            // at the row's blob offset.
            write.onWriteBlob(bb);

            _io.store(offset, bb);

            // Cleared before the success callback, so an exception thrown there does not roll back
            // a row already stored.
            newKey = false;
            write.onTransactionSuccess(this, key);
        } catch (Exception e)
        {
            logE("can't execute the transaction because of an unexpected error");
            e.printStackTrace();
            // Rollback removes the new key from the map and empties its slot in _keys; the key
            // evicted from that slot is not restored.
            if (newKey)
            {
                _w.lock();
                try
                {
                    FieldHolder fh = _primaryKey.remove(tmp);
                    if (fh != null)
                        _keys[fh.index] = null;
                } finally
                {
                    _w.unlock();
                }
            }
            write.onTransactionFailed(this, tmp, e);
            return;
        } finally
        {
            getWriteLock().unlock();
        }
    }

    /**
     * Both log helpers write at warning level and differ only in their prefix.
     */
    private static void logE(String m)
    {
        Log.w(Volume.class, "ERROR: " + Volume.class.getName() + ": " + m);
    }

    private static void logD(String m)
    {
        Log.w(Volume.class, "DEBUG: " + Volume.class.getName() + ": " + m);
    }

    /**
     * Takes the write lock, then the read lock, and releases them in reverse order; without
     * concurrent IO both are the same reentrant lock, which is simply held twice. The RAM tables
     * are dropped only after the locks are released.
     */
    public void close()
    {

        getWriteLock().lock();
        getReadLock().lock();

        try
        {
            _closed = true;
            _io.flush();
            _io.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            getReadLock().unlock();
            getWriteLock().unlock();
        }
        _metaData = null;
        _header = null;
        _keys = null;
        _primaryKey = null;

    }

    public boolean isClosed()
    {
        return _closed;
    }

    @Override
    public String toString()
    {
        // super.toString adds the identity hash, so separate Volume objects on the same file can
        // be told apart in logs.
        return "(" + super.toString() + ") " + getClass() + " using " + _io + " on volume " + _file;
    }
}
