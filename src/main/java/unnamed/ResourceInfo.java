/*
 * Decodes one resource of an update message and hands it to an item listener, which reads the
 * path, timestamp and content through the getters.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * One resource of the remote version: path, modification time and content.
 */
public final class ResourceInfo implements Message {

  static final byte TAG = 2;

  private final String path;
  private final long timestamp;
  private final byte[] data;

  ResourceInfo(ByteBuffer buf) {
    path = Dispatcher.getString(buf);
    timestamp = buf.getLong();
    // The content follows a 4-byte length, and get throws BufferUnderflowException when fewer
    // bytes remain.
    data = new byte[buf.getInt()];
    buf.get(data);
  }

  public String getPath() {
    return path;
  }

  public byte[] getData() {
    return data;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public void deliverTo(ResponseHandler handler) {
    ((ItemListener) handler).onResourceReceived(this);
  }
}
