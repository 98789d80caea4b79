package de.brilaro.keyvalue.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * <p>
 * A record holding a key, a free flag and two payload values.
 * </p>
 * 
 */
public class DATEntry {
	/**
	 * No conversion, {@link DATEntry#convertAddress(byte[], byte)} returns the
	 * address unmodified.
	 */
	public static final byte ADT_NONE = (byte) 0x0;
	/**
	 * The address is instead a 16byte md5 hash which then is the real address
	 */
	public static final byte ADT_MD5 = (byte) 0x1;
	/**
	 * The address is instead a variously sized blob address, which allows it to be compressed.
	 */
	public static final byte ADT_ZIP = (byte) 0x2;

	private transient boolean						dirty;
	private boolean									free;
	private byte									type;
	private long									payload0;
	private long									payload1;
	private byte[]									key;

	
	// one digest instance per thread
	private final static ThreadLocal<MessageDigest> sMD_MD5 = new ThreadLocal<MessageDigest>();

	public DATEntry(boolean free, byte type, long payload0, long payload1, byte[] key, boolean dirty) {
		super();
		this.free = free;
		this.type = type;
		this.payload0 = payload0;
		this.payload1 = payload1;
		this.key = key;
		this.dirty = dirty;
	}

	/**
	 * package private, used when reading the underlying file. This call MUST
	 * NOT close the underlying RandomAccessFile or at the beginning guarantee,
	 * that the given input is at the expected seek position!
	 * 
	 * @param in
	 * @throws IOException
	 */
	DATEntry(DataInput in) throws IOException {
		read(in);
	}

	/**
	 * Checks if the backed key is equals to the given by
	 * 
	 * @param data
	 * @return
	 */
	boolean equals(byte[] data) {
		// not quite fast
		return Arrays.equals(key, data);
	}

	/**
	 * 1 byte free flag + 2 long values + 4 byte length id + n bytes id value
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void write(DataOutput out) throws IOException {
		out.writeBoolean(free);
		out.writeLong(payload0);
		out.writeLong(payload1);
		out.writeInt(key.length);
		out.write(key);
	}

	private void read(DataInput in) throws IOException {
		free = in.readBoolean();
		payload0 = in.readLong();
		payload1 = in.readLong();
		int size = in.readInt();
		// The length comes straight from the input, so a negative value fails here with an
		// exception.
		key = new byte[size];
		in.readFully(key);
	}

	public boolean isFree() {
		return free;
	}

	public byte getType() {
		return type;
	}

	public long getPayload0() {
		return payload0;
	}

	public long getPayload1() {
		return payload1;
	}

	public byte[] getKey() {
		return key;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Runs the conversion of the given type against the given address.
	 * 
	 * @param address
	 * @param type
	 */
	public static byte[] convertAddress(byte[] address, byte type) {
		switch (type) {
		case ADT_NONE:
			// none
			return address;
		// ADT_ZIP has no case, so it is rejected below as an unknown type.
		case ADT_MD5:
			// md5
			MessageDigest md = sMD_MD5.get();
			if (md == null) {
				try {
					md = MessageDigest.getInstance("MD5");
					sMD_MD5.set(md);
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException("no MD5", e);
				}
			}
			// digest() already resets the digest; reset() is called again so each call starts from
			// a fresh state.
			byte[] ret = md.digest(address);
			// reset the digest state
			md.reset();
			return ret;
		}
		throw new IllegalArgumentException("type is unkown " + type);
	}

	@Override
	public String toString() {
		return "DATEntry [free=" + free + ", type=" + type + ", payload0=" + payload0 + ", payload1=" + payload1
				+ ", key=" + Arrays.toString(key) + "]";
	}
	
}
