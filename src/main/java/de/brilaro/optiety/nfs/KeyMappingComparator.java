/*
 * Orders key mappings by their key bytes alone, compared as unsigned values; id, size and the
 * deleted flag are ignored, so mappings with equal keys compare as 0.
 */
package de.brilaro.optiety.nfs;

import java.io.Serializable;
import java.util.Comparator;

public class KeyMappingComparator implements Comparator<KeyMapping>, Serializable {
	private static final long serialVersionUID = -5597896569520943763L;

	@Override
	public int compare(KeyMapping o1, KeyMapping o2) {
		int k1 = 0;
		for (int k0 = 0; k0 < o1.key.length && k1 < o2.key.length;) {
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
