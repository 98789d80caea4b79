/*
 * Contract for an incremental hash: callers reset, feed values through the update overloads,
 * including Hashable objects that write their own state, and then read the digest as bytes or as a
 * string. HashAlgorithm names each supported digest with its output size in bytes and hands out
 * MessageDigest instances.
 */
package std;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import std.hash.CRC32;
import std.hash.MessageDigestSkein;
import std.hash.MessageDigestSkein512;

public interface HashCalculator {

    /**
     * Each constant pairs an algorithm name with its digest length; the Skein and CRC32 constants
     * override getInstance with bundled implementations, while the others look the name up through
     * MessageDigest.getInstance.
     */
    public enum HashAlgorithm {
        SHA1("SHA-1", 20),
        SHA256("SHA-256", 32),
        MD5("MD5", 16),
        SKEIN256_256("Skein-256-256", 32) {
            @Override
            public MessageDigest getInstance() {
                return new MessageDigestSkein();
            }
        },
        SKEIN512_512("Skein-512-512", 64) {
            @Override
            public MessageDigest getInstance() {
                return new MessageDigestSkein512();
            }
        },
        CRC32("CRC32", 4) {
            @Override
            public MessageDigest getInstance() {
                return new CRC32();
            }

        };

        private final String mName;
        private final int mBytes;

        HashAlgorithm(final String javaSecurityClazzHashAlgorithmName,
                final int bytes) {
            mName = javaSecurityClazzHashAlgorithmName;
            mBytes = bytes;
        }

        /**
         * A missing algorithm is turned into an unchecked Panic, so callers need no
         * NoSuchAlgorithmException handling.
         */
        public MessageDigest getInstance() {
            try {
                return MessageDigest.getInstance(getAlgorithmName());
            } catch (final NoSuchAlgorithmException e) {
                throw new Panic(e);
            }
        }

        public String getAlgorithmName() {
            return mName;
        }

        /**
         * Digest length in bytes, e.g. 32 for SHA256 and 4 for CRC32.
         */
        public int getSize() {
            return mBytes;
        }
    }

    public void reset();

    public void update(final byte[] bytes);

    public void update(final byte[] bytes, final int offset, final int len);

    public void update(final String str);

    public void update(final Collection<? extends Hashable> hashables);

    public void update(final double v);

    public void update(final float v);

    public void update(final int i);

    public void update(final long l);

    public void update(final Float v);

    public void update(final Boolean v);

    public void update(final boolean v);

    public byte[] getHashBytes();

    public String getHash();

    public void update(final Hashable hashable);
}
