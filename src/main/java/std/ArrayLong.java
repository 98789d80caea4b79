/*
 * Holds a private copy of a long array made by fromValues, so later changes to the caller's array
 * don't show here.
 */
package std;

import java.util.Arrays;

public final class ArrayLong {
  private final long[] array;

  private ArrayLong(long[] array) {
    this.array = array;
  }

  public static ArrayLong fromValues(long... data) {
    return new ArrayLong(Arrays.copyOf(data, data.length));
  }

  /**
   * The long index is cast to int; an index outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public long get(long index) {
    return array[(int)index];
  }

  /**
   * data must hold at least length() elements, or System.arraycopy throws
   * IndexOutOfBoundsException.
   */
  public void getValues(long[] data) {
    System.arraycopy(this.array, 0, data, 0, this.array.length);
  }

  public long length() {
    return this.array.length;
  }
}
