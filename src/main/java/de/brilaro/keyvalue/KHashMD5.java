package de.brilaro.keyvalue;

import de.brilaro.core.io.UtilHash;

/**
 * A key of the 16 bytes of the MD5 digest of the given key, e.g. to shorten a long key.
 */
public class KHashMD5 extends Key {

	private static final long serialVersionUID = 1L;

	public KHashMD5(Key key) {
		super(UtilHash.getMD5Bytes(key.getData()));
	}
}
