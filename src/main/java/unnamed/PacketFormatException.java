package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A packet header or payload that fails its check.
 */
public class PacketFormatException extends IOException {

  public PacketFormatException(ByteBuffer buf) {
    super("Malformed packet " + BufferDump.dump(buf, 64));
  }
}
