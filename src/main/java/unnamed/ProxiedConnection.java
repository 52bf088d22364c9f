package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A connection through an HTTP proxy: the proxy opens a tunnel to the target on CONNECT.
 */
public class ProxiedConnection extends Connection {

  private static final int TIMEOUT = 10 * 1000;

  public ProxiedConnection(PacketReader reader, PacketWriter writer, ProxySettings proxySettings,
                           ConnectionConfig serverInfo) throws IOException {
    super(reader, writer, proxySettings, serverInfo);
  }

  /**
   * Tries the targets in turn through the proxy, which resolves their names.
   * @throws IOException the last target's failure
   */
  @Override
  protected SocketChannel openChannel(ProxySettings proxySettings, SocketTarget[] targetsToConnect)
    throws IOException {
    IOException error = new IOException("No target to connect to");
    for (SocketTarget target : targetsToConnect) {
      try {
        return connectTo(proxySettings, target);
      } catch (IOException e) {
        error = e;
      }
    }
    throw error;
  }

  /**
   * @throws ProxyUnavailableException if the proxy answers CONNECT with anything but 200
   */
  @Override
  protected SocketChannel connectTo(ProxySettings proxySettings, SocketTarget target) throws IOException {
    SocketChannel channel = SocketChannel.open();
    try {
      Socket socket = channel.socket();
      socket.connect(new InetSocketAddress(proxySettings.getHost(), proxySettings.getPort()), TIMEOUT);
      socket.setSoTimeout(TIMEOUT);
      String address = target.host.getName() + ":" + target.port;
      StringBuilder request = new StringBuilder("CONNECT " + address + " HTTP/1.1\r\nHost: " + address + "\r\n");
      if (proxySettings.getUser() != null) {
        String credentials = proxySettings.getUser() + ":" + (proxySettings.getPassword() == null ? "" : proxySettings.getPassword());
        request.append("Proxy-Authorization: Basic ")
          .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
      }
      socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
      String status = readHeader(socket.getInputStream());
      if (!status.matches("HTTP/1\\.[01] 200\\b.*")) {
        throw new ProxyUnavailableException("Proxy " + proxySettings.getHost() + ":" + proxySettings.getPort()
          + " refused " + address + ": " + status);
      }
      channel.configureBlocking(false);
      return channel;
    } catch (IOException e) {
      channel.close();
      throw e;
    }
  }

  /**
   * Reads the proxy's answer up to the blank line, a byte at a time so that no tunnelled byte is taken.
   * @return its status line
   */
  private static String readHeader(InputStream in) throws IOException {
    StringBuilder header = new StringBuilder();
    while (header.length() < 4 || !header.substring(header.length() - 4).equals("\r\n\r\n")) {
      int b = in.read();
      if (b < 0) {
        throw new ProxyUnavailableException("Proxy closed the connection: " + header);
      }
      header.append((char) b);
    }
    return header.substring(0, header.indexOf("\r\n"));
  }
}
