package unnamed;

import java.nio.ByteBuffer;

/**
 * Hex dump of the remaining bytes of a buffer, for messages. The buffer's position is left untouched.
 */
public final class BufferDump {

  private BufferDump() {
  }

  public static String dump(ByteBuffer buf) {
    return dump(buf, Integer.MAX_VALUE);
  }

  public static String dump(ByteBuffer buf, int max) {
    StringBuilder sb = new StringBuilder("[").append(buf.remaining()).append(" bytes:");
    int end = buf.position() + Math.min(buf.remaining(), max);
    for (int i = buf.position(); i < end; i++) {
      sb.append(String.format(" %02x", buf.get(i)));
    }
    return sb.append(end < buf.limit() ? " ...]" : "]").toString();
  }
}
