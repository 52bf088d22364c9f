/*
 * Opens a non-blocking TCP channel to the first reachable of several targets, then, on each
 * service() call, writes queued packets out and reads received bytes in. openChannel starts one
 * connect per target, gives each 300 ms before starting the next while earlier attempts keep
 * running, then waits up to 10 s for any of them, closing every channel but the winner. The
 * constructor queues a heartbeat right after connecting. setChannelKey() must be called before
 * service(), which sets read and write interest through that key and throws once the reader has
 * stayed ready for more than 40 s without data.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;

public class Connection {

  private static final Logger log = LoggerFactory.getLogger(Connection.class);

  private PacketReader reader;
  private PacketWriter writer;
  /**
   * Set only by the first tryClaim(); toString reports it under the label "encrypt".
   */
  private boolean claimed;
  private SocketChannel channel;
  private ChannelKey channelKey;

  /**
   * Clock value in ms, updated in service() while the reader is not ready.
   */
  private long lastReceivedAt;

  public Connection(PacketReader reader, PacketWriter writer, ConnectionConfig serverInfo) throws IOException {
    this(reader, writer, null, serverInfo);
  }

  /**
   * Opens a connection to the configured targets.
   * @throws IOException if no target could be connected
   */
  protected Connection(PacketReader reader, PacketWriter writer, ProxySettings proxySettings, ConnectionConfig serverInfo)
    throws IOException {
    this.reader = reader;
    this.writer = writer;
    this.claimed = false;
    channel = openChannel(proxySettings, serverInfo.getTargets());
    lastReceivedAt = Clock.currentTimeMillis();
    // Queued right after connecting, so the first service() call has data to write.
    this.writer.queueHeartbeat();

    log.debug("Opened connection to " + channel.socket().getRemoteSocketAddress());
  }

  /**
   * Registers the channel with the selector for write interest.
   */
  public final SelectionKey register(Selector selector) throws ClosedChannelException {
    // Registers for write interest only; service() changes the interest later through channelKey.
    return channel.register(selector, SelectionKey.OP_WRITE);
  }

  /**
   * Returns true for the first caller only; every later call returns false until a new Connection
   * is built.
   */
  public final boolean tryClaim() {
    if (claimed) {
      return false;
    } else {
      claimed = true;
      return true;
    }
  }

  public final void setChannelKey(ChannelKey channelKey) {
    this.channelKey = channelKey;
  }

  /**
   * Starts a non-blocking connect to the given target.
   * @param proxySettings optional, if connecting via proxy
   */
  protected SocketChannel connectTo(ProxySettings proxySettings,
                                    SocketTarget targetToConnect)
    throws IOException {
    InetSocketAddress socketAddress = new InetSocketAddress(targetToConnect.host.getHostName(), targetToConnect.port);
    log.debug("trying to connect to " + socketAddress);
    SocketChannel channel = SocketChannel.open();
    try {
      channel.configureBlocking(false);
      // The channel is non-blocking, so connect usually just starts the handshake, and
      // awaitFirstConnected finishes it.
      channel.connect(socketAddress);
    } catch (IOException e) {
      // Closes the half-opened channel before rethrowing so that a failed setup does not leave it
      // open.
      channel.close();
      throw e;
    }
    return channel;
  }

  /**
   * Opens a channel to the first target that connects.
   * @throws IOException if no target could be connected in time
   */
  protected SocketChannel openChannel(ProxySettings proxySettings,
                                      SocketTarget[] targetsToConnect) throws IOException {
    // Targets are deduplicated by resolved address and port, so two names for the same host are
    // tried only once.
    HashSet<SocketTarget> triedTargets = new HashSet<>();
    for (SocketTarget socketTarget : targetsToConnect) {
      // Resolves every host up front so that getAddress() below can answer for each target.
      socketTarget.host.resolve();
    }

    ConnectionAttempt[] attempts = new ConnectionAttempt[targetsToConnect.length];
    SocketChannel[] channels = new SocketChannel[targetsToConnect.length];
    try {
      for (int c = 0; c < channels.length; c++) {
        SocketTarget target = targetsToConnect[c];
        SocketTarget socketTarget;
        try {
          socketTarget = new SocketTarget(target.host.getAddress(), target.port);
        } catch (UnknownHostException ignore) {
          /* if we can't find the address, we can't try to connect */
          continue;
        }
        if (triedTargets.add(socketTarget)) {
          try {
            channels[c] = connectTo(proxySettings, socketTarget);
            // Polls all channels started so far, not just the new one, for 300 ms. If none
            // connects, the IOException is swallowed and the next target is started while the
            // older attempts stay open.
            int connected = awaitFirstConnected(channels, attempts, 300);
            closeOthers(channels, connected);
            return channels[connected];
          } catch (InterruptedIOException e) {
            // An interrupt stops the whole attempt instead of moving on to the next target.
            throw e;
          } catch (IOException e) {
          }
        }
      }
      // Reached when no target won its 300 ms window; every started attempt gets one more chance
      // of up to 10 s.
      int connected = awaitFirstConnected(channels, attempts, 10 * 1000);
      closeOthers(channels, connected);
      return channels[connected];
    } catch (IOException e) {
      // Passing -1 closes every channel, because no index equals -1.
      closeOthers(channels, -1);
      throw e;
    }
  }

  /**
   * @return index of first connected.
   */
  private static int awaitFirstConnected(SocketChannel[] channels, ConnectionAttempt[] attempts, long timeoutMs)
    throws IOException {
    try {
    // Converts milliseconds to nanoseconds for Clock.nanoTime(), for example 300 ms gives
    // 300,000,000 ns.
    final long timeoutNs = timeoutMs * 1000000;
    IOException ioe = null;
    long start = Clock.nanoTime();
    do {
      int countErrors = 0;
      int countNull = 0;
      for (int i = 0; i < channels.length; i++) {
        try {
          if (channels[i] == null) {
            countNull++;
            continue;
          }
          // Returns false while the handshake is still running; a refused connect throws and is
          // counted as an error.
          if (!channels[i].finishConnect()) {
            continue;
          }
          if (attempts[i] == null) {
            attempts[i] = new ConnectionAttempt();
          }
          ConnectionAttempt attempt = attempts[i];
          // An index is returned only once its attempt confirms the channel; otherwise polling
          // goes on.
          if (attempt.confirm(channels[i])) {
            log.debug("Connection established to {} ({})", describeChannels(channels[i]), i);
            return i;
          }
        } catch (IOException e) {
          ioe = e;
          countErrors++;
        }
      }
      // Fails early when every slot is empty or failed in this pass.
      if (countErrors + countNull == channels.length) {
        throw (IOException) new IOException("All " + countErrors + " attempts failed").initCause(ioe);
      }
      // Polls every 10 ms until the time runs out.
      Thread.sleep(10);
    } while (Clock.nanoTime() - start < timeoutNs);
    // On timeout, the last connect error is preferred over a generic timeout message.
    if (ioe != null) {
      throw ioe;
    } else {
      throw new IOException("Timeout " + timeoutMs + " ms while trying to connect to " + describeChannels(channels));
    }
    } catch (InterruptedException e) {
      // Turns the sleep interrupt into an IOException subtype, which openChannel rethrows rather
      // than swallows.
      throw new InterruptedIOException();
    }
  }

  private static String describeChannels(SocketChannel...channels) {
    StringBuilder buf = new StringBuilder();
    if (channels != null) {
      boolean first = true;
      for (SocketChannel channel : channels) {
        if (channel == null) {
          continue;
        }
        if (!first) {
          buf.append(", ");
        }
        String desc = "";
        try {
          desc = channel.toString();
        } catch (Error ignore) {
          desc = "(unknown)";
        }
        buf.append(desc);
        first = false;
      }
    }
    return buf.toString();
  }

  private static void closeOthers(SocketChannel[] channels, int not) {
    for (int i = 0; i < channels.length;i++) {
      if (i == not) {
        continue;
      }
      if (channels[i] != null) {
        try {
          channels[i].close();
        } catch (IOException ignore) {
        }
      }
    }
  }


  public final SocketAddress getRemoteAddress() {
    return channel.socket().getRemoteSocketAddress();
  }

  /**
   * Services this connection - writes pending data and reads available data.
   * @throws IOException when the connection fails or seems to be dead
   */
  public final void service() throws IOException {
    // Writes until nothing is left or a write moves 0 bytes, meaning the socket buffer is full for
    // now.
    while (writer.hasWork() && writer.writeTo(channel) != 0) {
    }
    // Keeps write interest only while data is still queued.
    channelKey.setWriteInterest(writer.hasWork());

    int bytesRead;
    bytesRead = reader.readFrom(channel);
    // Drains the socket until a read returns 0 or less.
    while (bytesRead > 0) {
      bytesRead = reader.readFrom(channel);
    }

    // A ready reader is waiting for more data, so read interest stays on and the dead-connection
    // check below applies.
    boolean readMore = reader.isReady();
    channelKey.setReadInterest(readMore);

    if (readMore) {
      long receiveTick = Clock.currentTimeMillis() - lastReceivedAt;
      long readTick = Clock.currentTimeMillis() - reader.getLastActivity();
      // Both gaps must exceed 40 s. For example, a reader that has been ready for 45 s but last
      // saw activity 20 s ago does not trip the check.
      if (receiveTick > 40000 && readTick > 40000) {
        String msg = "Connection " + this + " seems to be dead, haven't received "
          + "any data for the last "  + readTick + " ms.";
        log.error(msg);
        throw new IOException(msg);
      }
    } else {
      // Whenever the reader is not waiting, the receive clock restarts from now.
      lastReceivedAt = Clock.currentTimeMillis();
    }
  }

  public final boolean isChannelConnected() {
    return channel.isConnected();
  }
  
  public final void close() {
    try {
      channel.close();
    } catch (IOException e) {
      log.warn("Error on closing channel=" + this);
    }
  }

  @Override
  public String toString() {
    SocketAddress local = null;
    SocketAddress remote = null;
    try {
      local = channel.socket().getLocalSocketAddress();
    } catch (RuntimeException | Error ignore) {
    }
    try {
      remote = channel.socket().getRemoteSocketAddress();
    } catch (RuntimeException | Error ignore) {
    }
    return "bound from " + local + " to " + remote +", writeMore: " + writer.hasPending() + ", readMore:"
      + reader.isReady() + ", encrypt: " + claimed + ", channelkey " + channelKey;
  }
}
