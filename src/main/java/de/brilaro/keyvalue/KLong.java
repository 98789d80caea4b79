package de.brilaro.keyvalue;

import std.Lang;

/**
 * Key formed from the bytes Lang.getBytes produces for the long value.
 */
public class KLong extends Key {

  private static final long serialVersionUID = 1838407413102607484L;

  public KLong(long value) {
    super(Lang.getBytes(value));
  }
}
