/*
 * Sets the sort order of the blob map: keys are compared byte by byte as unsigned values, and a
 * key that is a prefix of another sorts first.
 */
package de.brilaro.optiety.nfs;

import de.brilaro.lib.io.nfs.Key;

import java.io.Serializable;
import java.util.Comparator;

public class KeyComparator implements Comparator<Key>, Serializable {
	private static final long serialVersionUID = -5597896569520943763L;

	@Override
	public int compare(Key a, Key b) {
		byte[] ad = a.getData();
		byte[] bd = b.getData();

		int k1 = 0;
		for (int k0 = 0; k0 < ad.length && k1 < bd.length;) {
			int i1 = ad[k0] & 0xff;
			int i2 = bd[k1] & 0xff;
			if (i1 != i2) {
				return i1 - i2;
			}
			k0++;
			k1++;
		}
		// Every shared byte matched, so length decides: {0x01} against {0x01, 0x00} gives 1 - 2 =
		// -1.
		return ad.length - bd.length;
	}
}
