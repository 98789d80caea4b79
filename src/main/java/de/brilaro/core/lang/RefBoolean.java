/*
 * Mutable, serializable boolean holder that can be shared and compared.
 */
package de.brilaro.core.lang;

import java.io.Serializable;

public class RefBoolean implements Serializable, Comparable<RefBoolean> {
  private static final long serialVersionUID = 6463865463091071493L;
  private boolean b;

  public RefBoolean() {

  }

  public RefBoolean(boolean b) {
    this.b = b;
  }

  @Override
  public int compareTo(RefBoolean another) {
    // Orders false before true: true compared with false gives 1, equal values give 0.
    return another.b == b ? 0 : (b ? 1 : -1);
  }

  public void set(boolean b) {
    this.b = b;
  }

  public boolean get() {
    return b;
  }

}
