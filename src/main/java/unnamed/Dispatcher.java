package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A request: writes its payload and decodes the messages that answer it. Strings on the wire are a
 * short length and UTF-8 bytes.
 */
public abstract class Dispatcher implements Writable {

  private static boolean first = true;

  private final byte group;
  private final byte kind;

  protected Dispatcher(byte group, byte kind) {
    this.group = group;
    this.kind = kind;
  }

  public Envelope getEnvelope() {
    return Envelope.DEFAULT;
  }

  /** No request of the loader sets flags of its own. */
  public int getFlags() {
    return 0;
  }

  public final byte getGroup() {
    return group;
  }

  public final byte getKind() {
    return kind;
  }

  public boolean needsEncryption() {
    return true;
  }

  /** Frees what is kept for the answers; a request keeps nothing beyond its fields. */
  public void release() {
  }

  public Message decode(ByteBuffer buffer) {
    throw new ClassCastException(getClass().getSimpleName() + " expects no message");
  }

  /** True until the first packet has been built. */
  public static synchronized boolean isFirst() {
    return first;
  }

  public static synchronized void touch() {
    first = false;
  }

  static void putString(ByteBuffer buf, String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    buf.putShort((short) b.length);
    buf.put(b);
  }

  static String getString(ByteBuffer buf) {
    byte[] b = new byte[buf.getShort() & 0xffff];
    buf.get(b);
    return new String(b, StandardCharsets.UTF_8);
  }
}
