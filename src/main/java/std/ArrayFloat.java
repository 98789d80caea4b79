/*
 * Holds a private copy of a float array made by fromValues, so later changes to the caller's array
 * don't show here.
 */
package std;

import java.util.Arrays;

public final class ArrayFloat {
  private final float[] array;

  private ArrayFloat(float[] array) {
    this.array = array;
  }

  public static ArrayFloat fromValues(float... data) {
    return new ArrayFloat(Arrays.copyOf(data, data.length));
  }

  /**
   * The long index is cast to int; an index outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public float get(long index) {
    return array[(int)index];
  }

  /**
   * ddata must hold at least length() elements, or System.arraycopy throws
   * IndexOutOfBoundsException.
   */
  public void getValues(float[] ddata) {
    System.arraycopy(this.array, 0, ddata, 0, this.array.length);
  }

  public long length() {
    return this.array.length;
  }
}
