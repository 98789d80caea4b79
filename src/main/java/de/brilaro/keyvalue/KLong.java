package de.brilaro.keyvalue;

import de.brilaro.core.lang.Bits;

/**
 * Key formed from the bytes Bits.getBytes produces for the long value.
 */
public class KLong extends Key {

  private static final long serialVersionUID = 1838407413102607484L;

  public KLong(long value) {
    super(Bits.getBytes(value));
  }
}
