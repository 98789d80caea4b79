/*
 * Holds one index entry: a byte-array key, the offset and length of its data, and a deleted flag.
 * Equality and hashing use all four fields and compare the key by content rather than by array
 * identity, so two entries that are read back separately can still match.
 */
package de.brilaro.optiety.nfs;

import java.util.Arrays;

class INode {
	public int dataLength;
	public long dataOffset;
	public boolean deleted;
	public byte[] key;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dataLength;
		// Folds the 64-bit offset into 32 bits the same way Long.hashCode does.
		result = prime * result + (int)(dataOffset ^ (dataOffset >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(key);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		INode other = (INode)obj;
		if (dataLength != other.dataLength) {
			return false;
		}
		if (dataOffset != other.dataOffset) {
			return false;
		}
		if (deleted != other.deleted) {
			return false;
		}
		if (!Arrays.equals(key, other.key)) {
			return false;
		}
		return true;
	}
}
