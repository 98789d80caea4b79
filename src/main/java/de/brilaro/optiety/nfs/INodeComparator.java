/*
 * Orders index entries by key alone, comparing bytes as unsigned values from left to right; when
 * one key is a prefix of the other, the shorter one comes first.
 */
package de.brilaro.optiety.nfs;

import java.io.Serializable;
import java.util.Comparator;

public class INodeComparator implements Comparator<INode>, Serializable {
	private static final long serialVersionUID = -5387542716881149499L;

	@Override
	public int compare(INode o1, INode o2) {
		int k1 = 0;
		for (int k0 = 0; k0 < o1.key.length && k1 < o2.key.length;) {
			// Masking with 0xff makes byte -1 count as 255, so {0xFF} sorts after {0x01}.
			int i1 = o1.key[k0] & 0xff;
			int i2 = o2.key[k1] & 0xff;
			if (i1 != i2) {
				return i1 - i2;
			}
			k0++;
			k1++;
		}
		return o1.key.length - o2.key.length;
	}
}
