/*
 * Feeds typed values into a single MessageDigest and reads the result out as lowercase hex or raw
 * bytes. Floats and doubles go in through their raw bit patterns via the int and long overloads,
 * and booleans go in as one byte. Null references are skipped by every overload that takes one, so
 * they add nothing. Hashable values push their own data back through this calculator. Reading the
 * hash completes and resets the digest, so each sequence of updates yields one hash.
 */
package std;

import java.security.MessageDigest;
import java.util.Collection;

public final class DefaultHashCalculator implements HashCalculator{
    private final static byte[] _true = new byte[]{1};
    private final static byte[] _false = new byte[]{0};

    private final MessageDigest digest;

    public DefaultHashCalculator(HashAlgorithm algorithm){
        digest = algorithm.getInstance();
    }

    /**
     * The algorithm by its constant's name, e.g. "MD5".
     */
    public DefaultHashCalculator(String algorithm){
        this(HashAlgorithm.valueOf(algorithm));
    }

    public void update(String v){
        if (v!=null)
            digest.update(Strings.asBytesUTFCustom(v));
    }

    @Override
    public void update(long v) {
        digest.update(Lang.getBytes(v));
    }

    @Override
    public void update(int v) {
        digest.update(Lang.getBytes(v));
    }

    @Override
    public void update(float v) {
        update(Float.floatToRawIntBits(v));
    }

    @Override
    public void update(double v) {
        update(Double.doubleToRawLongBits(v));
    }

    @Override
    public void update(boolean v) {
        digest.update(v ? _true : _false);
    }

    @Override
    public void reset() {
        digest.reset();
    }

    @Override
    public void update(Boolean v) {
        if (v!=null)
            update(v.booleanValue());
    }

    @Override
    public void update(Float v) {
        if (v!=null)
            update(v.floatValue());
    }

    @Override
    public void update(byte[] v) {
        if (v!=null)
            digest.update(v);
    }

    @Override
    public void update(byte[] data, int pos, int len) {
        if (data!=null)
            digest.update(data, pos, len);
    }

    public String getHash(){
        // digest() resets the MessageDigest, so a second read without new updates returns the hash
        // of empty input.
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder();

        for (int i=0;i<hash.length;i++){
            // Masking gives 0..255; a byte of 0x0A prints as "a" and is padded to "0a", so each
            // byte becomes exactly two characters.
            String h = Integer.toHexString(hash[i] & 0xFF);
            if (h.length() == 1)
                builder.append('0');

            builder.append(h);
        }

        return builder.toString();
    }

    public byte[] getHashBytes(){
        return digest.digest();
    }

    public void update(Hashable value){
        if (value!=null)
            value.hash(this);
    }

    @Override
    public void update(Collection<? extends Hashable> values) {
        if (values!=null){
            for (Hashable v : values){
                if (v!=null)
                    v.hash(this);
            }
        }
    }
}
