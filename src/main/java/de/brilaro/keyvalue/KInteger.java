package de.brilaro.keyvalue;

import de.brilaro.core.lang.Bits;

/**
 * Key formed from the bytes Bits.getBytes produces for the int value.
 */
public class KInteger extends Key {
  private static final long serialVersionUID = 1838407413102607484L;

  public KInteger(int value) {
    super(Bits.getBytes(value));
  }
}
