/*
 * Static helpers for fixed-width UTF-8 text fields, readable byte amounts and integer array sums.
 */
package de.brilaro.lib.io.ifs;

import java.text.DecimalFormat;

public class Utils {

    public final static byte EOL = 0xa;
    public final static int FIX_UTF8_STRING_SIZE = 256;

    private static DecimalFormat fd1 = new DecimalFormat("0.0");
    private static DecimalFormat fd0 = new DecimalFormat("0");

    public final static byte[] stringToFIX_UTF8(String s) {
        if (s == null) {
            throw new IllegalArgumentException("can't decode a null string");
        }
        byte[] utf8;

        try {
            utf8 = s.getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        byte[] fixLen = new byte[FIX_UTF8_STRING_SIZE];
        // Keeps at most 255 bytes, counted as bytes and not characters, and leaves one slot for
        // the EOL terminator; for "abc" len is 4, bytes 0 to 2 hold the text, byte 3 is 0x0a and
        // the rest stay zero.
        int len = Math.min(FIX_UTF8_STRING_SIZE - 1, utf8.length) + 1;
        System.arraycopy(utf8, 0, fixLen, 0, len - 1);
        fixLen[len - 1] = EOL;
        return fixLen;
    }

    public static String formatAmountsOfData(float d) {
        String s;
        // Units step by 1000, not 1024; 2,500,000 gives 2.5 MB, and anything at or above 1e9 stays
        // in GB.
        if (d < 1000f) {
            s = d + " Byte";
        } else {
            float v = d / 1000f;
            if (v < 1000f) {
                s = fd0.format(v) + " KB";
            } else {
                v /= 1000f;

                if (v < 1000) {
                    s = fd1.format(v) + " MB";
                } else {
                    v /= 1000f;
                    s = fd1.format(v) + " GB";
                }

            }

        }
        return s;
    }


    public final static String FIX_UTF8toString(byte[] src) {
        String s;
        // The last EOL is taken because padding after the terminator is zero, so newlines inside
        // the text survive a round trip; without any EOL the result is empty.
        int eol = lastIndexOf(src, EOL);
        if (eol == -1) {
            //this should not happen
            s = "";
        } else {
            byte[] content = new byte[eol];
            System.arraycopy(src, 0, content, 0, eol);
            try {
                s = new String(content, "UTF-8");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return s;
    }

    public final static int lastIndexOf(byte[] src, byte c) {
        for (int i = src.length - 1; i >= 0; --i) {
            if (src[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public final static int sum(int[] a) {
        int sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i];
        }
        return sum;
    }

    /**
     * Sums indices 0 through toInclusive; {2, 3, 5} with 1 gives 5, and a negative bound gives 0.
     */
    public final static int sum(int[] a, int toInclusive) {
        int sum = 0;
        for (int i = 0; i <= toInclusive; i++) {
            sum += a[i];
        }
        return sum;
    }

}
