package unnamed;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes a dispatcher's payload encrypted with the session key.
 */
public final class Encryptor implements Writable {

  public final ConnectionRequest sessionKey;

  private byte[] encoded;

  public Encryptor(ConnectionRequest sessionKey) {
    this.sessionKey = sessionKey;
  }

  /**
   * Encrypts the dispatcher's payload for the packet with this sequence number; write() then puts it.
   */
  public void encodeEnvelope(Dispatcher dispatcher, short seq) {
    ByteBuffer plain = ByteBuffer.allocate(256);
    while (true) {
      try {
        dispatcher.write(plain);
        break;
      } catch (BufferOverflowException e) {
        plain = ByteBuffer.allocate(plain.capacity() * 2);
      }
    }
    encoded = sessionKey.encode(Arrays.copyOf(plain.array(), plain.position()), seq);
  }

  @Override
  public void write(ByteBuffer buf) {
    buf.put(encoded);
  }
}
