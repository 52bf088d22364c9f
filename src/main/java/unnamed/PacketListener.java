package unnamed;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Takes the packets that a PacketReader reads.
 */
public interface PacketListener {

  /** True while responses are awaited. */
  boolean hasPendingJobs();

  void onDataReceived(Packet packet, ByteBuffer buffer, SocketAddress server);
}
