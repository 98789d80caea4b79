/*
 * Keys a long as an 8-byte array filled by BitMagic.longToBytes.
 */
package de.brilaro.lib.io.nfs;

import de.brilaro.lib.io.BitMagic;

public class KLong extends Key {

    public KLong(long keyForLong) {
        mKey = new byte[8];
        BitMagic.longToBytes(keyForLong, mKey);
    }

}
