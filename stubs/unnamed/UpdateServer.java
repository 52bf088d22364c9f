/*
 * Stand-in for the update server, which can't be had here. It serves the versions in a folder
 * (<folder>/<version>/<files>) to the loader over the loader's packet protocol, on 127.0.0.1:
 * opens the handshake with the password (a reset when it can't), answers a start request with a
 * VersionInfo (latest version, the files to send, the paths changed from the local version), then
 * each changed file as a ResourceInfo, the last packet without the "more" flag (16). A resource
 * request moves its path to the front. A protocol version below the minimum gets an
 * UpdaterVersionError answer.
 *
 * Usage: UpdateServer <port> <password> <versions folder> [minimum protocol version] [ms between files]
 */
package unnamed;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

public final class UpdateServer implements Closeable {

  private static final byte ACKNOWLEDGEMENT = -7;
  private static final byte RESET = -9;

  private final ServerSocket server;
  private final Transport transport;
  private final Path versions;
  private final int minimumProtocol;
  private final long pause;

  public UpdateServer(int port, String password, Path versions, int minimumProtocol, long pause) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    this.transport = new Transport(password);
    this.versions = versions;
    this.minimumProtocol = minimumProtocol;
    this.pause = pause;
    Thread acceptor = new Thread(this::accept, "update server");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: UpdateServer <port> <password> <versions folder> [minimum protocol version] [ms between files]");
      System.exit(2);
    }
    UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]),
      args.length > 3 ? Integer.parseInt(args[3]) : 1, args.length > 4 ? Long.parseLong(args[4]) : 0);
    System.out.println("Update server on 127.0.0.1:" + server.getPort() + " serving " + args[2]);
    new CountDownLatch(1).await();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  private void accept() {
    try {
      while (true) {
        Socket socket = server.accept();
        Thread client = new Thread(() -> new Client(socket).serve(), "update client " + socket.getPort());
        client.setDaemon(true);
        client.start();
      }
    } catch (IOException closed) {
      // the server socket was closed
    }
  }

  /** The files of a version, by path; none for a version that isn't in the folder. */
  private TreeMap<String, Path> files(int version) throws IOException {
    TreeMap<String, Path> files = new TreeMap<>();
    Path root = versions.resolve(Integer.toString(version));
    if (Files.isDirectory(root)) {
      try (Stream<Path> walk = Files.walk(root)) {
        walk.filter(Files::isRegularFile).forEach(f -> files.put(root.relativize(f).toString().replace('\\', '/'), f));
      }
    }
    return files;
  }

  private int latestVersion() throws IOException {
    try (Stream<Path> dirs = Files.list(versions)) {
      return dirs.map(d -> d.getFileName().toString()).filter(n -> n.matches("\\d+")).mapToInt(Integer::parseInt)
        .max().orElse(0);
    }
  }

  private final class Client {

    private final Socket socket;
    private final Deque<String> queue = new ArrayDeque<>();
    private ConnectionRequest key;
    private boolean handshakeFailed;

    Client(Socket socket) {
      this.socket = socket;
    }

    void serve() {
      try (Socket s = socket) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
          byte first = in.readByte();
          if (first == -3 || first == -20) {
            continue;
          }
          byte[] header = new byte[17];
          header[0] = first;
          in.readFully(header, 1, 16);
          Packet packet = new Packet(ByteBuffer.wrap(header));
          ByteBuffer payload = ByteBuffer.wrap(in.readNBytes(packet.getLength()));
          packet.verifyChecksum(payload);
          if (packet.getKind() == ConnectionHandle.KIND) {
            openHandshake(payload);
          } else if (key == null) {
            send(RESET, packet.getSeqNum(), false, string(handshakeFailed ? "handshake failed" : "no handshake"));
            return;
          } else {
            request(packet, key.decode(payload, new int[] {packet.getSeqNum()}));
          }
        }
      } catch (IOException e) {
        // the loader closed the connection, or sent what can't be read
      }
    }

    private void openHandshake(ByteBuffer payload) {
      try {
        payload.getInt();
        key = transport.unwrap(payload);
      } catch (Exception e) {
        handshakeFailed = true;
      }
    }

    private void request(Packet packet, ByteBuffer payload) throws IOException {
      if (packet.getKind() == LoaderSession.START) {
        start(packet.getSeqNum(), payload);
      } else if (packet.getKind() == LoaderSession.RESOURCE) {
        String path = Dispatcher.getString(payload);
        synchronized (queue) {
          if (queue.remove(path)) {
            queue.addFirst(path);
          }
        }
      }
    }

    private void start(short seq, ByteBuffer request) throws IOException {
      request.get();
      int localVersion = request.getInt();
      request.getInt();
      Dispatcher.getString(request);
      int protocol = request.getInt();
      if (protocol < minimumProtocol) {
        send(ACKNOWLEDGEMENT, seq, false,
          ByteBuffer.allocate(9).put(Response.UPDATER_VERSION).putInt(protocol).putInt(minimumProtocol).array());
        return;
      }
      int version = latestVersion();
      TreeMap<String, Path> remote = files(version);
      TreeMap<String, Path> local = files(localVersion);
      List<String> changed = new ArrayList<>();
      for (String path : remote.keySet()) {
        if (!local.containsKey(path) || !Arrays.equals(Files.readAllBytes(local.get(path)), Files.readAllBytes(remote.get(path)))) {
          changed.add(path);
        }
      }
      List<String> names = new ArrayList<>(changed);
      local.keySet().stream().filter(p -> !remote.containsKey(p)).forEach(names::add);
      ByteBuffer info = ByteBuffer.allocate(13 + names.stream().mapToInt(n -> string(n).length).sum());
      info.put(VersionInfo.TAG).putInt(version).putInt(changed.size()).putInt(names.size());
      names.forEach(n -> info.put(string(n)));
      synchronized (queue) {
        queue.addAll(changed);
      }
      send(LoaderSession.START, seq, !changed.isEmpty(), info.array());
      Thread stream = new Thread(() -> stream(seq, remote), "update stream");
      stream.setDaemon(true);
      stream.start();
    }

    private void stream(short seq, TreeMap<String, Path> remote) {
      try {
        while (true) {
          Thread.sleep(pause);
          String path;
          boolean more;
          synchronized (queue) {
            path = queue.poll();
            more = !queue.isEmpty();
          }
          if (path == null) {
            return;
          }
          byte[] name = string(path);
          byte[] data = Files.readAllBytes(remote.get(path));
          send(LoaderSession.RESOURCE, seq, more, ByteBuffer.allocate(13 + name.length + data.length).put(ResourceInfo.TAG)
            .put(name).putLong(Files.getLastModifiedTime(remote.get(path)).toMillis()).putInt(data.length).put(data).array());
        }
      } catch (IOException | InterruptedException e) {
        // the connection is gone
      }
    }

    /** Sends a packet answering the request with this sequence number, encrypted once the key is known. */
    private synchronized void send(byte kind, short seq, boolean more, byte[] plain) throws IOException {
      byte[] payload = key != null ? key.encode(plain, seq) : plain;
      ByteBuffer buf = ByteBuffer.allocate(17 + payload.length);
      buf.position(17);
      buf.put(payload).flip().position(17);
      Dispatcher reply = new Dispatcher(LoaderSession.GROUP, kind) {
        @Override
        public void write(ByteBuffer b) {
          b.put(payload);
        }
      };
      Packet packet = new Packet(reply, seq, more, false, key != null, buf);
      buf.position(0);
      packet.write(buf);
      OutputStream out = socket.getOutputStream();
      out.write(buf.array());
      out.flush();
    }
  }

  private static byte[] string(String s) {
    ByteBuffer buf = ByteBuffer.allocate(2 + 3 * s.length());
    Dispatcher.putString(buf, s);
    return Arrays.copyOf(buf.array(), buf.position());
  }
}
