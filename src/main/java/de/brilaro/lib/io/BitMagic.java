/*
 * Writes integers into byte arrays in big-endian order, most significant byte first; for example
 * intToBytes(0x01020304) fills {1, 2, 3, 4}. Indexes 0 to 7 or 0 to 3 are written, so shorter
 * arrays throw.
 */
package de.brilaro.lib.io;

public class BitMagic
{

    public static final void longToBytes(long l, byte[] into)
    {
        into[0] = (byte) (l >>> 56);
        into[1] = (byte) (l >>> 48);
        into[2] = (byte) (l >>> 40);
        into[3] = (byte) (l >>> 32);
        into[4] = (byte) (l >>> 24);
        into[5] = (byte) (l >>> 16);
        into[6] = (byte) (l >>> 8);
        into[7] = (byte) (l >>> 0);
    }


    public static final void intToBytes(int l, byte[] into)
    {
        into[0] = (byte) (l >>> 24);
        into[1] = (byte) (l >>> 16);
        into[2] = (byte) (l >>> 8);
        into[3] = (byte) (l >>> 0);
    }
}
