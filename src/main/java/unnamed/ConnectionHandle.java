package unnamed;

import java.nio.ByteBuffer;

/**
 * The handshake that opens a connection for encrypted packets: the options and the session key
 * wrapped by the transport. Sent in the clear, once per connection.
 */
public final class ConnectionHandle extends Dispatcher {

  static final byte GROUP = 0;
  static final byte KIND = 0;

  private final int options;
  private final byte[] wrappedKey;

  public ConnectionHandle(Transport transport, ConnectionRequest request, int options) {
    super(GROUP, KIND);
    this.options = options;
    this.wrappedKey = transport.wrap(request);
  }

  @Override
  public boolean needsEncryption() {
    return false;
  }

  @Override
  public void write(ByteBuffer buf) {
    buf.putInt(options);
    buf.put(wrappedKey);
  }
}
