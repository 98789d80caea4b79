package de.brilaro.core.lang;

/**
 * This class simulates a Reference for a Number. Integer is immutable in java, this is not since you
 * may have a pointer to it and may alter its content over the time. This is very helpful in languages or
 * functional programming where you wants to mutate a number or calculate on accumulated mutations
 * of the content
 */
public final class RefInt extends Number {
  private static final long serialVersionUID = 3418853026055525275L;
  private int mValue;

  public RefInt() {}

  public RefInt(int value) {
    this.mValue = value;
  }

  public void set(int value) {
    this.mValue = value;
  }

  public int get() {
    return mValue;
  }

  @Override
  public int intValue() {
    return mValue;
  }

  @Override
  public long longValue() {
    return mValue;
  }

  @Override
  public float floatValue() {
    return mValue;
  }

  @Override
  public double doubleValue() {
    return mValue;
  }

  public RefInt add(int value) {
    // Overflow wraps around like plain int arithmetic.
    mValue += value;
    return this;
  }

  public int incrementAndGet(int inc) {
    // Returns the new value, like the call without an argument.
    mValue += inc;
    return mValue;
  }

  public int incrementAndGet() {
    return incrementBefore();
  }

  public int incrementAfter() {
    // Returns the value from before the increment.
    return mValue++;
  }

  public int incrementBefore() {
    return ++mValue;
  }

  public int decrementAfter() {
    return mValue--;
  }

  public int decrementBefore() {
    return --mValue;
  }

}
