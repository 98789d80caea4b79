package de.brilaro.core.lang;

/**
 * This class simulates a Reference for a Number. Long is immutable in java, this is not since you
 * may have a pointer to it and may alter its content over the time. This is very helpful in
 * languages or functional programming where you wants to mutate a number or calculate on
 * accumulated mutations of the content
 */
public final class RefLong extends Number {

  private static final long serialVersionUID = 306965408734783284L;
  private long mValue;

  public RefLong() {
    mValue = 0;
  }

  public RefLong(long value) {
    mValue = value;
  }

  public void set(long value) {
    mValue = value;
  }

  public long get() {
    return mValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int intValue() {
    // Keeps only the low 32 bits, so values outside the int range change sign or magnitude.
    return (int) mValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long longValue() {
    return mValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float floatValue() {
    // Large values lose precision when converted to float.
    return mValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double doubleValue() {
    // Values above 2^53 lose precision when converted to double.
    return mValue;
  }

  /**
   * @return this
   */
  public RefLong add(long value) {
    // Returns this so that calls can be chained; overflow wraps around.
    mValue += value;
    return this;
  }

  @Override
  public String toString() {
    return Long.toString(mValue);
  }

}
