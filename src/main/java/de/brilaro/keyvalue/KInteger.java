package de.brilaro.keyvalue;

import std.Lang;

/**
 * Key formed from the bytes Lang.getBytes produces for the int value.
 */
public class KInteger extends Key {
  private static final long serialVersionUID = 1838407413102607484L;

  public KInteger(int value) {
    super(Lang.getBytes(value));
  }
}
