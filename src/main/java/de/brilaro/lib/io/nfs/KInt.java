/*
 * A key made from the four bytes that BitMagic.intToBytes writes for an int.
 */
package de.brilaro.lib.io.nfs;

import de.brilaro.lib.io.BitMagic;

public class KInt extends Key {

    public KInt(int keyForInt) {
        mKey = new byte[4];
        BitMagic.intToBytes(keyForInt, mKey);
    }

}
