/*
 * Key built from the string's bytes in the platform default charset; a null string throws
 * NullPointerException.
 */
package de.brilaro.keyvalue;

public class KString extends Key {


    private static final long serialVersionUID = 8433375345033556670L;

    public KString(final String key) {
        super(key.getBytes());
    }
}
