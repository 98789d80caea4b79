/*
 * Keeps every value as a byte array in memory and persists nothing, so persistenceFlush and
 * crashDown do nothing and destroy only sets a flag. Each transactionStart builds a new MyTx,
 * which takes a TransactionableMap from the InMemoryKeymanager; all reads, writes, deletes and
 * listings in that transaction go through that map. Each entry stores its byte array as the
 * payload object and its length in payload1. A transaction ends with exactly one commit or
 * rollback; a second call throws.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.lang.HardReference;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.InMemoryKeymanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

public class KeyspaceInMemory extends AbsKeyspace
{
	private Map<String, String> mProperties;
	private boolean mDestroyed;
	/**
	 * Created in create, so create must run before any transactionStart.
	 */
	private InMemoryKeymanager mKeymanager;

	@Override
	public IKeyspaceTransaction transactionStart() throws Exception
	{
		// Every call returns a separate transaction with its own map from the key manager.
		return new MyTx();
	}

	@Override
	public String getName()
	{
		return mProperties.get("KEYSPACE_NAME");
	}

	@Override
	public void create(IKeyspacePool pool, Map<String, String> data) throws Exception
	{
		super.create(pool, data);

		mProperties = data;
		KeyspacePropertiesBuilder b = new KeyspacePropertiesBuilder(data);
		byte adtHint = b.getADTHint();
		mKeymanager = new InMemoryKeymanager(adtHint);
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

	@Override
	public synchronized void destroy() throws Exception
	{
		if (mDestroyed)
			return;
		mDestroyed = true;
	}

	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
	}

	@Override
	public void crashDown() throws Exception
	{
	}

	@Override
	public void persistenceFlush() throws Exception
	{
	}

	private class MyTx implements IKeyspaceTransaction
	{
		/**
		 * Every operation of this transaction works on this map; commitTransaction or
		 * rollbackTransaction ends it.
		 */
		private final TransactionableMap<IKey, DATEntry> mKeyTx;
		/**
		 * Set by commit or rollback; after that, either call throws.
		 */
		private boolean mComplete;

		public MyTx() throws IOException
		{
			mKeyTx = mKeymanager.transactionStart();
			notifyTransactionStart(this);
		}

		@Override
		public <Type> Type read(IKey key, ICustomTransactionStage<IReadContext, Type> stage)
				throws Exception
		{
			// The cast relies on each entry being an ObjectDATEntry, as createD makes them.
			final InMemoryKeymanager.ObjectDATEntry entry = (InMemoryKeymanager.ObjectDATEntry) mKeyTx.get(provideKey(key));
			if (entry == null)
				return null;
			try
			{
				Type result = stage.process(new IReadContext()
				{

					@Override
					public void read(long location, ByteBuffer data, int offset, int length)
							throws IOException, UnsupportedDataAccessException,
							BufferOverflowException
					{
						byte[] bytes = (byte[]) entry.getPayloadObject();
						data.position(offset);
						// Copies length bytes from the value, starting at location, into data at
						// offset; the put throws if data has too little room, and the array access
						// fails if location + length goes past the value.
						data.put(bytes, (int) location, length);
					}

					@Override
					public long getSize() throws IOException
					{
						byte[] payloadObject = (byte[]) entry.getPayloadObject();
						return payloadObject.length;

					}

					@Override
					public InputStream getAsInputStream() throws IOException,
							UnsupportedDataAccessException
					{
						byte[] bytes = (byte[]) entry.getPayloadObject();
						return new ByteArrayInputStream(bytes);
					}

					@Override
					public File getAsFile() throws IOException, UnsupportedDataAccessException
					{
						throw new UnsupportedDataAccessException();
					}

					@Override
					public boolean supportsFile()
					{
						return false;
					}

					@Override
					public boolean supportsInputStream()
					{
						return true;
					}

					@Override
					public boolean supportsRead()
					{
						return true;
					}
				});
				// The size is payload1, which write set to the array length.
				notifyTransactionRead(this, key, getDSize(entry));
				return result;
			}
			finally
			{

			}

		}

		private long getDAddress(DATEntry dat)
		{
			return dat.getPayload0();
		}

		/**
		 * payload1 holds the value length; createD is always called with address 0 here.
		 */
		private long getDSize(DATEntry dat)
		{
			return dat.getPayload1();
		}

		private InMemoryKeymanager.ObjectDATEntry createD(IKey key, long address, long size)
		{
			return mKeymanager.createEntry(key, false, address, size);
		}

		private IKey provideKey(IKey key)
		{
			// Keys handed out by list() as KeyspaceFiles.LocalKey are unwrapped; all others go
			// through createKey.
			if (key.getClass() == KeyspaceFiles.LocalKey.class)
			{
				return ((KeyspaceFiles.LocalKey) key).getKey();
			}
			return mKeymanager.createKey(key, true);

		}

		@Override
		public void write(IKey key, ICustomTransactionStage<IWriteContext, Void> writeStage)
				throws Exception
		{
			IKey mapKey = provideKey(key);

			final InMemoryKeymanager.ObjectDATEntry entry = (InMemoryKeymanager.ObjectDATEntry) mKeyTx.get(mapKey);
			// Holds the value this stage will leave: the stored array for an existing key, or
			// empty for a new one.
			final HardReference<byte[]> dataReference;
			long prevSize = 0;
			if (entry != null)
			{
				dataReference = new HardReference<byte[]>((byte[]) entry.getPayloadObject());
				prevSize = getDSize(entry);
			}
			else
			{
				dataReference = new HardReference<byte[]>();
			}
			try
			{

				writeStage.process(new IWriteContext()
				{
					// Only the starting capacity of the output stream; prepare replaces it.
					private int prepareForBytes = 32;

					// Array created by this stage's positional writes, which may be written in
					// place; the value stored before this stage is not kept.
					private byte[] mOwnBytes;

					@Override
					public void write(long location, ByteBuffer data, int offset, int length)
							throws IOException, UnsupportedDataAccessException
					{
						// Each positional write keeps the bytes of this stage's earlier writes and
						// grows them to at least location + length bytes; bytes never written stay zero.
						byte[] current = dataReference.get() == mOwnBytes ? mOwnBytes : null;
						// Example: on an existing 10-byte value, write(0, 4 bytes) makes a new
						// 4-byte array because the stored one is not mOwnBytes; a following
						// write(4, 4 bytes) grows it to 8, copying the first 4.
						int end = (int) location + length;
						byte[] bytes = current;
						if (current == null || current != mOwnBytes || current.length < end)
						{
							bytes = new byte[current == null ? end : Math.max(current.length, end)];
							if (current != null)
								System.arraycopy(current, 0, bytes, 0, current.length);
							mOwnBytes = bytes;
						}
						data.position(offset);
						// The bytes come from data starting at offset and go into the array at
						// location.
						data.get(bytes, (int) location, length);
						dataReference.set(bytes);
					}

					@Override
					public void prepare(long size) throws IOException
					{
						// The size is cast to int and affects only getAsOutputStream's buffer, not
						// the positional writes.
						this.prepareForBytes = (int) size;
					}

					@Override
					public OutputStream getAsOutputStream() throws IOException,
							UnsupportedDataAccessException
					{
						// The stream's bytes become the value only on close; an unclosed stream
						// leaves dataReference as it was.
						return new ByteArrayOutputStream(prepareForBytes)
						{

							private boolean mClosed;

							@Override
							public void close() throws IOException
							{
								if (mClosed)
									return;
								mClosed = true;
								super.close();
								// Replaces the whole value, including any bytes from earlier
								// positional writes in this stage.
								dataReference.set(toByteArray());
							}
						};
					}

					@Override
					public File getAsFile() throws IOException, UnsupportedDataAccessException
					{
						throw new UnsupportedDataAccessException();
					}

					@Override
					public boolean supportsFile()
					{
						return false;
					}

					@Override
					public boolean supportsOutputStream()
					{
						return true;
					}

					@Override
					public boolean supportsWrite()
					{
						return true;
					}
				});

			}
			finally
			{

			}
			// The entry is built only after the stage returns, with the length of the final array;
			// if the stage throws, the map is not changed.
			InMemoryKeymanager.ObjectDATEntry dat = createD(key, 0l, dataReference.get().length);
			dat.setPayloadObject(dataReference.get());
			mKeyTx.put(mapKey, dat);

			notifyTransactionWritten(this, key, prevSize, getDSize(dat));
		}

		@Override
		public boolean exists(IKey key) throws Exception
		{
			// Listeners are told about the lookup before the key is resolved.
			notifyTransactionExists(this, key);
			key = provideKey(key);
			return mKeyTx.containsKey(key);
		}

		@Override
		public long size(IKey key) throws Exception
		{
			key = provideKey(key);
			DATEntry dat = (DATEntry) mKeyTx.get(key);
			if (dat == null)
				return 0;
			return getDSize(dat);
		}

		@Override
		public void delete(IKey key) throws Exception
		{
			IKey mapKey = provideKey(key);

			DATEntry dat = mKeyTx.get(mapKey);
			// A missing key returns without removing anything or notifying.
			if (dat == null)
				return;
			mKeyTx.remove(mapKey);
			notifyTransactionDeleted(this, key, getDSize(dat));
		}

		@Override
		public void clear() throws Exception
		{
			// Clears the transaction map without notifying listeners.
			mKeyTx.clear();
		}

		@Override
		public void rollback() throws Exception
		{
			if (mComplete)
			{
				throw new IllegalStateException("the transaction already completed.");
			}
			mKeyTx.rollbackTransaction();
			mComplete = true;

			try
			{
				// The transaction has already ended here, so listener errors are printed instead
				// of thrown.
				notifyTransactionRolledBack(this);
			}
			catch (Throwable e)
			{

				e.printStackTrace();
			}
		}

		@Override
		public void commit() throws Exception
		{
			if (mComplete)
			{
				throw new IllegalStateException("the transaction already completed.");
			}

			// mComplete is set only after commitTransaction returns, so a failed commit leaves the
			// transaction open.
			mKeyTx.commitTransaction();
			mComplete = true;

			try
			{
				notifyTransactionCommitted(this);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			if (!mComplete)
			{
				throw new IllegalStateException(
						"finalizing on illegal transaction. You have to either commit or rollback a transaction.");
			}
		}

		@Override
		public Iterator<IKey> iterator()
		{
			try
			{
				return list();
			}
			catch (Throwable e)
			{
				throw new RuntimeException(e);
			}
		}

		@Override
		public Iterator<IKey> list() throws Throwable
		{
			return new Iterator<IKey>()
			{
				private Iterator<IKey> it = mKeyTx.keySet().iterator();
				private IKey current;

				@Override
				public boolean hasNext()
				{
					return it.hasNext();
				}

				@Override
				public IKey next()
				{
					current = it.next();
					// ADT type 0 returns keys as stored; any other type wraps them, and provideKey
					// unwraps them again.
					if (mKeymanager.getADType() == 0)
						return current;
					return new KeyspaceFiles.LocalKey(current);
				}

				@Override
				public void remove()
				{

					DATEntry dat;
					try
					{
						// Removes the current key from the transaction map without notifying
						// listeners.
						dat = mKeyTx.get(current);
						mKeyTx.remove(current);
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
					if (dat == null)
						return;

				}
			};
		}
	}

}
