/*
 * Drives the session and connection layer against local ServerSockets. One test plays the server
 * side of the handshake and start request byte by byte, one checks packet checksums, and the
 * others check the connection's timers, an interrupted connect and the blocking of retries after a
 * failed connect, moving recorded timestamps back by reflection instead of waiting.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanladex.loader3.compilation.DirectoryCompilation;
import com.lanladex.loader3.configuration.PropertiesConfiguration;
import com.lanladex.updater.IUpdaterListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session layer as RemoteItemProvider joins it, and the rules of its timers.
 */
class SessionTest {

  @TempDir
  Path dir;

  private PropertiesConfiguration config(int port, String... lines) throws IOException {
    String[] all = new String[lines.length + 1];
    all[0] = "updateserver=127.0.0.1:" + port;
    System.arraycopy(lines, 0, all, 1, lines.length);
    return new PropertiesConfiguration(Fixtures.config(dir, all).toFile());
  }

  /**
   * Every packet starts with a 17-byte header; its payload of getLength bytes follows and is
   * checked against the header's checksum in readPayload.
   */
  private static Packet readHeader(DataInputStream in) throws IOException {
    byte[] header = new byte[17];
    in.readFully(header);
    return new Packet(ByteBuffer.wrap(header));
  }

  private static ByteBuffer readPayload(DataInputStream in, Packet packet) throws IOException {
    ByteBuffer payload = ByteBuffer.wrap(in.readNBytes(packet.getLength()));
    packet.verifyChecksum(payload);
    return payload;
  }

  @Test
  void startRequestGoesOutEncryptedAfterTheHandshakeAndItsAnswerReachesTheHandler() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      PropertiesConfiguration config = config(server.getLocalPort(), "buildnumber=7");
      DirectoryCompilation compilation = new DirectoryCompilation(dir.toFile(), (byte) 1);
      CompletableFuture<Throwable> finished = new CompletableFuture<>();
      IUpdaterListener listener = new IUpdaterListener() {
        @Override
        public void updateFinished(Throwable error) {
          finished.complete(error);
        }

        @Override
        public void progress(int done, int total) {
        }
      };
      // The last constructor argument, 3, returns as the final int of the start request read
      // below.
      RemoteItemProvider provider = new RemoteItemProvider(compilation.getCompilationResources(), compilation, config,
        new ApplicationInfo(config), listener, 3);
      // startUpdate waits for the server's answer, so it runs on another thread while this one
      // plays the server.
      CompletableFuture<Integer> version = CompletableFuture.supplyAsync(() -> provider.startUpdate(5));

      try (Socket socket = server.accept()) {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The connection first sends a single -3 byte, the same byte the timers test expects as
        // the heartbeat queued on connect.
        assertEquals(-3, in.readByte());
        Packet handshake = readHeader(in);
        assertEquals(ConnectionHandle.KIND, handshake.getKind());
        assertFalse(handshake.isEncrypted(), "the handshake is not encrypted");
        ByteBuffer wrapped = readPayload(in, handshake);
        // A leading int precedes the wrapped key; unwrapping with the configured password yields
        // the key that decodes and encodes everything after the handshake.
        wrapped.getInt();
        ConnectionRequest key = new Transport("secret").unwrap(wrapped);

        Packet start = readHeader(in);
        assertEquals(LoaderSession.START, start.getKind());
        assertTrue(start.isEncrypted(), "encrypted");
        assertTrue(start.expectsMore(), "an answer is awaited");
        // The decoded start request holds tag 1, then 5 from startUpdate(5), 7 from buildnumber=7,
        // a 36-character string and 3 from the constructor.
        ByteBuffer request = key.decode(readPayload(in, start), new int[] {start.getSeqNum()});
        assertEquals(1, request.get());
        assertEquals(5, request.getInt());
        assertEquals(7, request.getInt());
        assertEquals(36, Dispatcher.getString(request).length());
        assertEquals(3, request.getInt());

        // The answer is a VersionInfo of 1+4+4+4 = 13 bytes: its tag, version 9, zero resources
        // and zero changed paths, encoded under the start's sequence number.
        byte[] answer = key.encode(ByteBuffer.allocate(13).put(VersionInfo.TAG).putInt(9).putInt(0).putInt(0).array(),
          start.getSeqNum());
        // The first 17 bytes are left for the header: the Packet is built with the buffer at the
        // payload, and writing from position 0 puts the header in front of it.
        ByteBuffer buf = ByteBuffer.allocate(17 + answer.length);
        buf.position(17);
        buf.put(answer).flip().position(17);
        Packet packet = new Packet(new LoaderSession.StartRequest((byte) 1, 0, 0, "", 0), start.getSeqNum(), false,
          false, true, buf);
        buf.position(0);
        packet.write(buf);
        socket.getOutputStream().write(buf.array());

        // Version 9 of the answer becomes startUpdate's result, and the listener then reports
        // success with a null error.
        assertEquals(9, version.get(10, TimeUnit.SECONDS));
        assertNull(finished.get(10, TimeUnit.SECONDS));
      }
    }
  }

  @Test
  void malformedPacketsAreRejected() throws Exception {
    // A 20-byte buffer holds the 17-byte header and a 3-byte payload; the checksum written over 1,
    // 2, 3 must fail against 1, 2, 4.
    ByteBuffer buf = ByteBuffer.allocate(20);
    buf.position(17);
    buf.put(new byte[] {1, 2, 3}).flip().position(17);
    new Packet(new LoaderSession.ResourceRequest("a"), (short) 1, false, false, false, buf).write(buf.position(0));
    ByteBuffer payload = ByteBuffer.wrap(new byte[] {1, 2, 4});
    assertThrows(PacketFormatException.class, () -> new Packet(buf.position(0)).verifyChecksum(payload));
    // unless the request's own flags ask to skip the checksum
    Dispatcher unchecked = new Dispatcher((byte) 1, (byte) 2) {
      @Override
      public int getFlags() {
        return 32;
      }

      @Override
      public void write(ByteBuffer wbuf) {
      }
    };
    new Packet(unchecked, (short) 1, false, false, false, buf.position(17)).write(buf.position(0));
    new Packet(buf.position(0)).verifyChecksum(payload);
    // A header with its byte 3 changed is rejected by the Packet constructor itself, before any
    // payload is looked at.
    buf.put(3, (byte) 9);
    assertThrows(PacketFormatException.class, () -> new Packet(buf.position(0)));
  }

  /**
   * Sets a private long field by name, searching up the class chain since it may be declared in a
   * superclass, so tests can age timestamps instead of sleeping; throws NoSuchFieldException if no
   * class declares it.
   */
  private static void set(Object target, String name, long value) throws ReflectiveOperationException {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(target, value);
        return;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** A reader of a session that awaits a response. */
  private static PacketReader awaitingReader() {
    // Reporting pending jobs makes the reader count as awaiting a response, which the
    // dead-connection rule needs; received data is dropped.
    return new PacketReader(new PacketListener() {
      @Override
      public boolean hasPendingJobs() {
        return true;
      }

      @Override
      public void onDataReceived(Packet packet, ByteBuffer buffer, SocketAddress server) {
      }
    });
  }

  @Test
  void timersOfTheConnection() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      ServerSelector selector = new ServerSelector(new ApplicationInfo(config(server.getLocalPort())));
      Session session = new Session(selector, "test", new Worker("test"), (byte) 0);
      PacketReader reader = awaitingReader();
      PacketWriter writer = new PacketWriter(session);
      ConnectionManager manager = new ConnectionManager(selector);
      Connection connection = manager.acquireConnection(writer, reader);
      // Registering on a new Selector only provides the channel key; the test calls service
      // directly rather than through a worker thread.
      connection.setChannelKey(new ChannelKey(connection.register(Selector.open())));
      try (Socket peer = server.accept()) {
        connection.service();
        assertEquals(-3, (byte) peer.getInputStream().read(), "the heartbeat queued on connect");

        // heartbeat once the writer has been idle for 20 s
        assertFalse(writer.hasWork());
        set(writer, "lastWrite", Clock.now() - 21000);
        // With lastWrite aged 21 s, past the 20 s idle limit, service sends another -3 heartbeat.
        connection.service();
        assertEquals(-3, (byte) peer.getInputStream().read());

        // dead once nothing was received for 40 s while a response is awaited
        set(connection, "lastReceivedAt", Clock.currentTimeMillis() - 41000);
        // An old lastReceivedAt alone is not enough, so this call must pass; only once the
        // reader's lastActivity is also 41 s old, past the 40 s limit, does service throw.
        connection.service();
        set(reader, "lastActivity", Clock.now() - 41000);
        assertTrue(assertThrows(IOException.class, connection::service).getMessage().contains("seems to be dead"));

        // dropped after 30 s unused
        set(manager, "lastUsedAt", Clock.nanoTime());
        // lastUsedAt counts in nanoseconds: set to now the connection stays, set 31_000_000_000 ns
        // (31 s) back, past the 30 s limit, disposeIfIdle disconnects.
        manager.disposeIfIdle();
        assertTrue(manager.isConnected());
        set(manager, "lastUsedAt", Clock.nanoTime() - 31_000_000_000L);
        manager.disposeIfIdle();
        assertFalse(manager.isConnected());
      }
    }
  }

  @Test
  void anInterruptEndsAPendingConnect() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
         Socket first = new Socket(); Socket second = new Socket()) {
      // two connects fill the backlog of the server, which accepts none, so the next one stays pending
      first.connect(server.getLocalSocketAddress());
      second.connect(server.getLocalSocketAddress());
      ConnectionManager manager = new ConnectionManager(new ServerSelector(new ApplicationInfo(config(server.getLocalPort()))));
      Thread connecting = Thread.currentThread();
      // An interrupt of this thread is scheduled 100 ms later, while acquireConnection still waits
      // on the pending connect.
      CompletableFuture.runAsync(connecting::interrupt, CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS));
      ConnectionException error = assertThrows(ConnectionException.class, () -> manager.acquireConnection(null, null));
      // Clears the interrupt flag so it cannot carry over to whatever runs next on this thread.
      Thread.interrupted();
      assertTrue(error.getCause() instanceof InterruptedIOException, String.valueOf(error.getCause()));
    }
  }

  @Test
  void failedConnectBlocksRetriesUntilItExpires() throws Exception {
    // Port 1 on the loopback address normally has no listener, so the connect is refused.
    ConnectionManager manager = new ConnectionManager(new ServerSelector(new ApplicationInfo(config(1))));
    ConnectionException first = assertThrows(ConnectionException.class, () -> manager.acquireConnection(null, null));
    assertTrue(first.getMessage().startsWith("Could not connect to update server at 127.0.0.1:1"));
    // Within the blocking time a second attempt throws the very same exception object.
    assertSame(first, assertThrows(ConnectionException.class, () -> manager.acquireConnection(null, null)));
    set(first, "createdAt", Clock.currentTimeMillis() - ConnectionException.BLOCKING_TIME - 1);
    // With createdAt aged one millisecond past BLOCKING_TIME the block has expired, and the next
    // attempt fails with a new exception.
    assertNotSame(first, assertThrows(ConnectionException.class, () -> manager.acquireConnection(null, null)));
  }
}
