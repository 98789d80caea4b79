/*
 * Pairs a byte-array key with an int id, a size and a deleted flag. Equality and hashing cover all
 * four fields and compare the key by content, so equal mappings also hash alike in hashed
 * collections.
 */
package de.brilaro.optiety.nfs;

import java.util.Arrays;

public class KeyMapping {
	public boolean deleted;
	public int id;
	public byte[] key;
	public long size;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + id;
		result = prime * result + Arrays.hashCode(key);
		result = prime * result + (int)(size ^ (size >>> 32));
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
		KeyMapping other = (KeyMapping)obj;
		if (deleted != other.deleted) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (!Arrays.equals(key, other.key)) {
			return false;
		}
		if (size != other.size) {
			return false;
		}
		return true;
	}
}
