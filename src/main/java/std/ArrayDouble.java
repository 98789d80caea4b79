/*
 * Holds a private copy of a double array made by fromValues, so later changes to the caller's
 * array don't show here.
 */
package std;

import java.util.Arrays;

public final class ArrayDouble {
  private final double[] array;

  private ArrayDouble(double[] array) {
    this.array = array;
  }

  public static ArrayDouble fromValues(double... data) {
    return new ArrayDouble(Arrays.copyOf(data, data.length));
  }

  /**
   * The long index is cast to int; an index outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public double get(long index) {
    return array[(int)index];
  }

  /**
   * data must hold at least length() elements, or System.arraycopy throws
   * IndexOutOfBoundsException.
   */
  public void getValues(double[] data) {
    System.arraycopy(this.array, 0, data, 0, this.array.length);
  }

  public long length() {
    return this.array.length;
  }
}
