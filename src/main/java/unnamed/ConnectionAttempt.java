package unnamed;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Checks a channel whose connect has finished before it is used.
 */
public final class ConnectionAttempt {

  private SocketAddress remote;

  /**
   * @return true if the channel is connected to another socket
   * @throws IOException if it is connected to itself, which a connect to a free local port can do
   */
  public boolean confirm(SocketChannel channel) throws IOException {
    if (remote == null) {
      SocketAddress local = channel.getLocalAddress();
      remote = channel.getRemoteAddress();
      if (remote == null || remote.equals(local)) {
        remote = null;
        throw new IOException("Channel connected to itself: " + local);
      }
    }
    return true;
  }
}
