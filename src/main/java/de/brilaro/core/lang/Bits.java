package de.brilaro.core.lang;

/**
 * Big-endian conversions between primitives and bytes, and the packing of two ints into one long.
 */
public final class Bits {

	private Bits() {
	}

	public static byte[] getBytes(short val) {
		return new byte[] { (byte) (val >>> 8), (byte) val };
	}

	public static byte[] getBytes(int val) {
		byte[] arr = new byte[4];
		writeInt(val, arr, 0);
		return arr;
	}

	public static byte[] getBytes(long val) {
		byte[] arr = new byte[8];
		writeLong(val, arr, 0);
		return arr;
	}

	/**
	 * Reads back what getBytes wrote: 8, 4 and 2 bytes are read signed, one byte unsigned.
	 */
	public static long getLongVar(byte[] bytes) {
		switch (bytes.length) {
		case 8:
			return readLong(bytes, 0);
		case 4:
			return readInt(bytes, 0);
		case 2:
			return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
		default:
			return bytes[0] & 0xff;
		}
	}

	public static int readInt(byte[] arr, int off) {
		return ((arr[off] & 0xff) << 24) | ((arr[off + 1] & 0xff) << 16) | ((arr[off + 2] & 0xff) << 8)
				| (arr[off + 3] & 0xff);
	}

	public static void writeInt(int val, byte[] arr, int off) {
		arr[off] = (byte) (val >>> 24);
		arr[off + 1] = (byte) (val >>> 16);
		arr[off + 2] = (byte) (val >>> 8);
		arr[off + 3] = (byte) val;
	}

	public static long readLong(byte[] arr, int off) {
		return ((long) readInt(arr, off) << 32) | (readInt(arr, off + 4) & 0xFFFFFFFFL);
	}

	public static void writeLong(long val, byte[] arr, int off) {
		writeInt((int) (val >>> 32), arr, off);
		writeInt((int) val, arr, off + 4);
	}

	public static int asFirstInt(long val) {
		return (int) (val >> 32);
	}

	public static int asSecondInt(long val) {
		return (int) val;
	}

	public static long asLong(int first, int second) {
		return (((long) first) << 32) | (second & 0xFFFFFFFFL);
	}

	public static String asHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
