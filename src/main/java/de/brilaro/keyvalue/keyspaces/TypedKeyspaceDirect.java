/*
 * Offers typed get and put calls over an IKeyspace, each running one operation in its own
 * transaction. putX and getX hold the transaction handling: writes commit on success and roll back
 * on failure, while reads always roll back and turn a missing value or a failure into the caller's
 * default. Each typed method only picks a read or write stage that converts its value to and from
 * the stored form. performTransaction hands a DirectTransaction to the caller, so several such
 * operations share one transaction that is committed once at the end.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.core.lang.Callable;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreBitmapRead;
import de.brilaro.keyvalue.stages.StoreBitmapWrite;
import de.brilaro.keyvalue.stages.StoreBooleanRead;
import de.brilaro.keyvalue.stages.StoreBooleanWrite;
import de.brilaro.keyvalue.stages.StoreCGSerializerRead;
import de.brilaro.keyvalue.stages.StoreCGSerializerWrite;
import de.brilaro.keyvalue.stages.StoreIntRead;
import de.brilaro.keyvalue.stages.StoreIntWrite;
import de.brilaro.keyvalue.stages.StoreLongRead;
import de.brilaro.keyvalue.stages.StoreLongWrite;
import de.brilaro.keyvalue.stages.StoreSerializableRead;
import de.brilaro.keyvalue.stages.StoreSerializableWrite;
import de.brilaro.keyvalue.stages.StoreStringListRead;
import de.brilaro.keyvalue.stages.StoreStringListWrite;
import de.brilaro.keyvalue.stages.StoreStringRead;
import de.brilaro.keyvalue.stages.StoreStringWrite;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.List;

public class TypedKeyspaceDirect {
    /**
     * Keyspace that every call opens its transactions on; it is set once at construction.
     */
    private IKeyspace mDelegate;

    public TypedKeyspaceDirect(IKeyspace delegate) {
        mDelegate = delegate;
    }

    public IKeyspace getKeyspace() {
        return mDelegate;
    }

    /**
     * Runs writeAction in a new transaction and commits it. The outer catch wraps any Exception,
     * including one from transactionStart or from the rethrow below, in a RuntimeException, so
     * callers only ever see unchecked failures.
     */
    public void putX(IKey key, ICustomTransactionStage<IWriteContext, Void> writeAction) {
        try {
            IKeyspaceTransaction tx = getKeyspace().transactionStart();
            try {
                tx.write(key, writeAction);
                tx.commit();
            } catch (Exception e) {
                // ClosedByInterruptException means the thread was interrupted during channel IO;
                // it is rolled back and rethrown like any other failure but is not logged.
                if (!(e instanceof ClosedByInterruptException)) {
                    e.printStackTrace();
                }
                tx.rollback();
                throw e;
            } catch (Throwable e) {
                e.printStackTrace();
                tx.rollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads key through cb and returns defaultVal both when the stage yields null and when it
     * throws. Read failures are logged (except interrupt closures) and never reach the caller.
     * Only a failure of transactionStart or of the rollback surfaces, wrapped in a
     * RuntimeException.
     */
    public <E> E getX(IKey key, E defaultVal, ICustomTransactionStage<IReadContext, E> cb) {
        try {
            IKeyspaceTransaction tx = getKeyspace().transactionStart();
            try {
                E out = tx.read(key, cb);
                if (out == null) {
                    return defaultVal;
                }
                return out;
            } catch (Throwable e) {
                if (!(e instanceof ClosedByInterruptException)) {
                    e.printStackTrace();
                }
            } finally {
                // Rollback runs after the result is computed, on success as well as on failure,
                // since nothing was written.
                tx.rollback();
            }
            return defaultVal;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs several operations in one transaction and commits only if txStage completes. Any
     * failure is rolled back and rethrown as a RuntimeException.
     */
    public void performTransaction(Callable<Void, DirectTransaction> txStage) {
        try {
            IKeyspaceTransaction tx = getKeyspace().transactionStart();
            try {
                // DirectTransaction methods rethrow write failures, so a failing write inside
                // txStage reaches the catch below and undoes every earlier write of the stage.
                // Failed reads return defaults instead and do not abort the transaction.
                final DirectTransaction dtx = new DirectTransaction(tx);
                txStage.call(dtx);
                tx.commit();
            } catch (Throwable e) {
                tx.rollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * exists and size only read, so their transactions are rolled back rather than committed.
     */
    public boolean exists(IKey key) {
        try {
            IKeyspaceTransaction tx = getKeyspace().transactionStart();
            try {
                return tx.exists(key);
            } finally {
                tx.rollback();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long size(IKey key) {
        try {
            IKeyspaceTransaction tx = getKeyspace().transactionStart();
            try {
                return tx.size(key);
            } finally {
                tx.rollback();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the key in its own transaction; any exception comes out wrapped in a
     * RuntimeException.
     */
    public void delete(IKey key) {
        try {
            IKeyspaceTransaction tx = getKeyspace().transactionStart();
            try {
                tx.delete(key);
            } finally {
                tx.commit();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    //CG serializer direct

    public <E> void putCGFaster(IKey key, E data, ISerializer<E> serializer) {
        putX(key, new StoreCGSerializerWrite<E>(data, serializer));
    }

    public <E> E getCGFaster(IKey key, E defaultVal, ISerializer<E> serializer) {
        return getX(key, defaultVal, new StoreCGSerializerRead<E>(serializer));
    }

    //----------------------------------------------------------------------------------------------------------------------
    //Bytebuffer direct

    public ByteBuffer read(IKey key, final ByteBuffer buffer) {
        read(key, buffer, 0, buffer.capacity());
        return buffer;
    }

    /**
     * The stage returns null, so getX always falls back to its null default, and the useful result
     * is the filled buffer. The buffer is returned even when the key is missing or the read fails,
     * so the return value does not tell those cases apart from a successful read.
     */
    public ByteBuffer read(IKey key, final ByteBuffer buffer, final int bufferOffset, final int length) {
        getX(key, null, new ICustomTransactionStage<IReadContext, ByteBuffer>() {
            @Override
            public ByteBuffer process(IReadContext l) throws Exception {
                l.read(0, buffer, bufferOffset, length);
                return null;
            }
        });
        return buffer;
    }

    /**
     * Writes capacity bytes from buffer offset 0 to value position 0; a failure propagates from
     * putX as a RuntimeException.
     */
    public void write(IKey key, final ByteBuffer buffer) {
        write(key, buffer, 0, buffer.capacity());
    }

    public void write(IKey key, final ByteBuffer buffer, final int bufferOffset, final int length) {
        putX(key, new ICustomTransactionStage<IWriteContext, Void>() {
            @Override
            public Void process(IWriteContext l) throws Exception {
                l.write(0, buffer, bufferOffset, length);
                return null;
            }
        });
    }

    /**
     * Streams the whole array as the value. The stream is closed in finally inside the stage, so
     * it is closed before putX commits or rolls back.
     */
    public void putBytes(IKey key, final byte[] bytes) {
        putX(key, new ICustomTransactionStage<IWriteContext, Void>() {
            @Override
            public Void process(IWriteContext lease) throws Exception {
                OutputStream os = lease.getAsOutputStream();
                try {
                    os.write(bytes);
                } finally {
                    os.close();
                }
                return null;
            }
        });
    }

    /**
     * Returns defValue when the key is missing or when the read fails, including a stream that
     * ends before getSize bytes, which makes readFully throw EOFException.
     */
    public byte[] getBytes(IKey key, byte[] defValue) {
        return getX(key, defValue, new ICustomTransactionStage<IReadContext, byte[]>() {
            @Override
            public byte[] process(IReadContext lease) throws Exception {
                InputStream is = lease.getAsInputStream();
                try {
                    // The array length comes from the stored size; for example, a 10-byte value
                    // gives a 10-byte array.
                    byte[] tmp = new byte[(int) lease.getSize()];
                    // The stream is read until the array is full. The array is sized
                    // from getSize, so a value over Integer.MAX_VALUE bytes overflows the cast.
                    new DataInputStream(is).readFully(tmp);
                    return tmp;
                } finally {
                    is.close();
                }
            }
        });
    }

    /**
     * Each typed put and get pair below passes a matching Store*Write and Store*Read stage to putX
     * and getX, so that pair decides the stored form of the value.
     */
    public void putBoolean(IKey key, boolean value) {
        putX(key, new StoreBooleanWrite(value));
    }

    /**
     * The boxed return type lets a null default stand for absence; with defaultValue null, a
     * missing key yields null.
     */
    public Boolean getBoolean(IKey key, Boolean defaultValue) {
        return getX(key, defaultValue, new StoreBooleanRead());
    }


    //----------------------------------------------------------------------------------------------------------------------
    //Strings

    public void putString(IKey key, String src) {
        putX(key, new StoreStringWrite(src));
    }

    public String getString(IKey key, String defaultVal) {
        return getX(key, defaultVal, new StoreStringRead());
    }

    //----------------------------------------------------------------------------------------------------------------------
    //Integer

    public void putInteger(IKey key, int i) {
        putX(key, new StoreIntWrite(i));
    }

    /**
     * With a null defaultVal, a missing or unreadable key gives null, so callers must not unbox
     * the result unchecked.
     */
    public Integer getInteger(IKey key, Integer defaultVal) {
        return getX(key, defaultVal, new StoreIntRead());
    }

    //----------------------------------------------------------------------------------------------------------------------
    //Long

    public void putLong(IKey key, long i) {
        putX(key, new StoreLongWrite(i));
    }

    public Long getLong(IKey key, Long defaultVal) {
        return getX(key, defaultVal, new StoreLongRead());
    }

    //----------------------------------------------------------------------------------------------------------------------
    //Strings list

    public void putStrings(IKey key, final List<String> strings) {
        putX(key, new StoreStringListWrite(strings));
    }

    public List<String> getStrings(IKey key, List<String> defValue) {
        return getX(key, defValue, new StoreStringListRead());
    }

    //----------------------------------------------------------------------------------------------------------------------
    //Serializable

    public void putSerializable(IKey key, Serializable data) {
        putX(key, new StoreSerializableWrite(data));
    }

    public Serializable getSerializable(IKey key, Serializable defValue) {
        return getX(key, defValue, new StoreSerializableRead<Serializable>());
    }

    //----------------------------------------------------------------------------------------------------------------------
    //Bitmap

    public void putBitmap(IKey key, IBitmap bitmap) {
        putX(key, new StoreBitmapWrite(bitmap));
    }

    /**
     * The pool goes to StoreBitmapRead; the type parameter Key is only the pool's key type and is
     * unrelated to IKey. defValue is returned on any failure.
     */
    public <Key> IBitmap getBitmap(IKey key, IBitmap defValue, KeyedObjectPool<Key, IBitmap> pool) {
        return getX(key, defValue, new StoreBitmapRead<Key>(pool));
    }

    //----------------------------------------------------------------------------------------------------------------------
    //Direct transaction for multiple IO operations in one TX

    public static class DirectTransaction {
        private IKeyspaceTransaction mTx;

        private DirectTransaction(IKeyspaceTransaction tx) {
            mTx = tx;
        }

        public boolean exists(IKey key) throws Exception {
            return mTx.exists(key);
        }

        public long size(IKey key) throws Exception {
            return mTx.size(key);
        }

        public void delete(IKey key) throws Exception {
            mTx.delete(key);
        }

        /**
         * Checked exceptions pass through unchanged so that performTransaction can roll back;
         * other throwables are wrapped in a RuntimeException.
         */
        public void putX(IKey key, ICustomTransactionStage<IWriteContext, Void> writeAction) throws Exception {
            try {
                mTx.write(key, writeAction);
            } catch (Exception e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Unlike the outer getX, failures are neither logged nor rethrown, and nothing is rolled
         * back here, because the transaction belongs to performTransaction.
         */
        public <E> E getX(IKey key, E defaultVal, ICustomTransactionStage<IReadContext, E> cb) {
            try {
                E out = mTx.read(key, cb);
                if (out == null) {
                    return defaultVal;
                }
                return out;
            } catch (Throwable ignored) {
                //a failed read yields the default value
            }
            return defaultVal;
        }

        //----------------------------------------------------------------------------------------------------------------------
        //Bytebuffer direct

        public ByteBuffer read(IKey key, final ByteBuffer buffer) {
            read(key, buffer, 0, buffer.capacity());
            return buffer;
        }

        /**
         * Returns buffer whether or not the read succeeded, because getX swallows failures.
         */
        public ByteBuffer read(IKey key, final ByteBuffer buffer, final int bufferOffset, final int length) {
            getX(key, null, new ICustomTransactionStage<IReadContext, ByteBuffer>() {
                @Override
                public ByteBuffer process(IReadContext l) throws Exception {
                    l.read(0, buffer, bufferOffset, length);
                    return null;
                }
            });
            return buffer;
        }

        public void write(IKey key, final ByteBuffer buffer) throws Exception {
            write(key, buffer, 0, buffer.capacity());
        }

        /**
         * Write failures reach the caller, so inside performTransaction they abort and roll back
         * the whole transaction.
         */
        public void write(IKey key, final ByteBuffer buffer, final int bufferOffset, final int length) throws Exception {
            putX(key, new ICustomTransactionStage<IWriteContext, Void>() {
                @Override
                public Void process(IWriteContext l) throws Exception {
                    l.write(0, buffer, bufferOffset, length);
                    return null;
                }
            });
        }

        /**
         * The stream is closed inside the stage, before the shared transaction is committed or
         * rolled back.
         */
        public void putBytes(IKey key, final byte[] bytes) throws Exception {
            putX(key, new ICustomTransactionStage<IWriteContext, Void>() {
                @Override
                public Void process(IWriteContext lease) throws Exception {
                    OutputStream os = lease.getAsOutputStream();
                    try {
                        os.write(bytes);
                    } finally {
                        os.close();
                    }
                    return null;
                }
            });
        }

        /**
         * Returns defValue on a missing key or on any failure, including a stream shorter than the
         * reported size.
         */
        public byte[] getBytes(IKey key, byte[] defValue) {
            return getX(key, defValue, new ICustomTransactionStage<IReadContext, byte[]>() {
                @Override
                public byte[] process(IReadContext lease) throws Exception {
                    InputStream is = lease.getAsInputStream();
                    try {
                        byte[] tmp = new byte[(int) lease.getSize()];
                        // Same full read as the outer getBytes. The stream is read until the
                        // array is full.
                        new DataInputStream(is).readFully(tmp);
                        return tmp;
                    } finally {
                        is.close();
                    }
                }
            });
        }

        /**
         * The typed pairs mirror the outer class: puts declare Exception so that failures reach
         * performTransaction, while gets return the default instead.
         */
        public void putBoolean(IKey key, boolean value) throws Exception {
            putX(key, new StoreBooleanWrite(value));
        }

        public Boolean getBoolean(IKey key, Boolean defaultValue) {
            return getX(key, defaultValue, new StoreBooleanRead());
        }

        //----------------------------------------------------------------------------------------------------------------------
        //Strings

        public void putString(IKey key, String src) throws Exception {
            putX(key, new StoreStringWrite(src));
        }

        public String getString(IKey key, String defaultVal) {
            return getX(key, defaultVal, new StoreStringRead());
        }

        //----------------------------------------------------------------------------------------------------------------------
        //Integer

        public void putInteger(IKey key, int i) throws Exception {
            putX(key, new StoreIntWrite(i));
        }

        public Integer getInteger(IKey key, Integer defaultVal) {
            return getX(key, defaultVal, new StoreIntRead());
        }

        //----------------------------------------------------------------------------------------------------------------------
        //Long

        public void putLong(IKey key, long i) throws Exception {
            putX(key, new StoreLongWrite(i));
        }

        public Long getLong(IKey key, Long defaultVal) {
            return getX(key, defaultVal, new StoreLongRead());
        }

        //----------------------------------------------------------------------------------------------------------------------
        //Strings list

        public void putStrings(IKey key, final List<String> strings) throws Exception {
            putX(key, new StoreStringListWrite(strings));
        }

        public List<String> getStrings(IKey key, List<String> defValue) {
            return getX(key, defValue, new StoreStringListRead());
        }

        //----------------------------------------------------------------------------------------------------------------------
        //Serializable

        public void putSerializable(IKey key, Serializable data) throws Exception {
            putX(key, new StoreSerializableWrite(data));
        }

        public Serializable getSerializable(IKey key, Serializable defValue) {
            return getX(key, defValue, new StoreSerializableRead<Serializable>());
        }
    }

}
