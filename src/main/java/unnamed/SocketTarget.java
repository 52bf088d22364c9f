/*
 * Pairs a host with a port; equality and hash combine the host's own with the port, and it prints
 * as host:port.
 */
package unnamed;

/**
 * A server to connect to: host and port.
 */
public final class SocketTarget {

  public final TargetHost host;
  public final int port;

  public SocketTarget(TargetHost host, int port) {
    this.host = host;
    this.port = port;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SocketTarget && port == ((SocketTarget) o).port && host.equals(((SocketTarget) o).host);
  }

  @Override
  public int hashCode() {
    return 31 * host.hashCode() + port;
  }

  @Override
  public String toString() {
    return host + ":" + port;
  }
}
