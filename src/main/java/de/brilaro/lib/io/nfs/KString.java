/*
 * Keys a string by its bytes in the platform default charset.
 */
package de.brilaro.lib.io.nfs;

public class KString extends Key {

    public KString(String keyForString) {
        super(keyForString.getBytes());
    }

}
