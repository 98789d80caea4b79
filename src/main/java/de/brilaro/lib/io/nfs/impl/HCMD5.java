package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.HashCode;
import de.brilaro.lib.io.nfs.Key;

/**
 * The MD5 digest of the given keys' bytes, concatenated in order.
 */
public class HCMD5 extends HashCode {

    public HCMD5(Key... keys) {
        // Swapping the keys gives a different code, since their bytes are concatenated in order.
        super(HC_MD5);
        calculateMD5(keys);
    }
}
