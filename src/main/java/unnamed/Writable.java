package unnamed;

import java.nio.ByteBuffer;

public interface Writable {

  /**
   * Writes this at the buffer's position. May be called again after a BufferOverflowException.
   */
  void write(ByteBuffer buf);
}
