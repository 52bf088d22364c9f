package unnamed;

import java.nio.ByteBuffer;

/**
 * The part number of a packet, two bytes of its 17-byte header. Packets of the DEFAULT envelope
 * are flagged and carry 0.
 */
public final class Envelope implements Writable {

  public static final Envelope DEFAULT = new Envelope((short) 0);

  private final short part;

  private Envelope(short part) {
    this.part = part;
  }

  public Envelope(ByteBuffer buf) {
    this(buf.getShort());
  }

  @Override
  public void write(ByteBuffer buf) {
    buf.putShort(part);
  }

  @Override
  public String toString() {
    return this == DEFAULT ? "default" : Short.toString(part);
  }
}
