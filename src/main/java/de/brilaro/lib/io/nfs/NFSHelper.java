/*
 * Computes MD5 digests with MessageDigest instances borrowed from a pool sized at twice
 * SystemUtils.PROCESSORS, through a lazily created shared instance.
 */
package de.brilaro.lib.io.nfs;

import de.brilaro.lib.utils.SystemUtils;

import java.security.MessageDigest;

public class NFSHelper {
    private static NFSHelper     sHelper;
    private MD5ResourceProvider mResourceProvider = new MD5ResourceProvider(SystemUtils.PROCESSORS * 2);

    public static NFSHelper getInstance() {
        if (sHelper == null) {
            sHelper = new NFSHelper();
        }
        return sHelper;
    }

    private NFSHelper() {

    }

    /**
     * The digest goes back to the pool in finally even if update fails; digest() also resets it,
     * so the next borrower starts empty.
     */
    public byte[] md5(byte[] id) {
        MessageDigest md = this.mResourceProvider.acquireResource();
        try {
            md.update(id);
            return md.digest();
        }
        finally {
            this.mResourceProvider.releaseResource(md);
        }

    }

    /**
     * Hashes the keys' raw bytes as one stream, so keys "ab" and "c" digest the same as "a" and
     * "bc".
     */
    public byte[] md5(Key... id) {
        MessageDigest md = this.mResourceProvider.acquireResource();
        try {

            for (Key ID : id) {
                md.update(ID.mKey);
            }
            return md.digest();
        }
        finally {
            this.mResourceProvider.releaseResource(md);
        }

    }

    public byte[] md5(byte[]... id) {
        MessageDigest md = this.mResourceProvider.acquireResource();
        try {

            for (byte[] ID : id) {
                md.update(ID);
            }
            return md.digest();
        }
        finally {
            this.mResourceProvider.releaseResource(md);
        }

    }

}
