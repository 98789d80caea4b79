package std;

import java.io.DataOutput;
import java.io.IOException;

public interface ByteArray {
  /**
   * @param index the index
   * @return the byte at the index
   * @throws IndexOutOfBoundsException if the index is out of range
   */
  byte get(long index) throws IndexOutOfBoundsException;

  long size();
  void write(DataOutput stream) throws IOException;
}
