/*
 * Holds a private copy of an int array made by fromValues, so later changes to the caller's array
 * don't show here.
 */
package std;

import java.util.Arrays;

public final class ArrayInt {
  private final int[] array;

  private ArrayInt(int[] array) {
    this.array = array;
  }

  public static ArrayInt fromValues(int... data) {
    return new ArrayInt(Arrays.copyOf(data, data.length));
  }

  /**
   * The long index is cast to int; an index outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public int get(long index) {
    return array[(int)index];
  }

  /**
   * data must hold at least length() elements, or System.arraycopy throws
   * IndexOutOfBoundsException.
   */
  public void getValues(int[] data) {
    System.arraycopy(this.array, 0, data, 0, this.array.length);
  }

  public long length() {
    return this.array.length;
  }
}
