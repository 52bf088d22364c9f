/*
 * Turns the configured server list into socket targets once, at construction, and serves them with
 * the proxy settings and, on each call, a new transport keyed by the configured password.
 */
package unnamed;

/**
 * The update servers of the configuration, "host[:port]" each, port 443 by default.
 */
public final class ServerSelector implements ConnectionConfig {

  static final int DEFAULT_PORT = 443;

  private final ApplicationInfo appInfo;
  private final SocketTarget[] targets;
  private final ProxySettings proxySettings;

  public ServerSelector(ApplicationInfo appInfo) {
    this.appInfo = appInfo;
    String[] servers = appInfo.getServers();
    targets = new SocketTarget[servers.length];
    for (int i = 0; i < servers.length; i++) {
      String server = servers[i].trim();
      // The last colon splits host from port, so "srv:8443" gives host srv and port 8443; without
      // a colon the port is 443, and a non-numeric port throws NumberFormatException.
      int colon = server.lastIndexOf(':');
      targets[i] = colon < 0 ? new SocketTarget(new TargetHost(server), DEFAULT_PORT)
        : new SocketTarget(new TargetHost(server.substring(0, colon)), Integer.parseInt(server.substring(colon + 1)));
    }
    proxySettings = new ProxySettings(appInfo);
  }

  @Override
  public SocketTarget[] getTargets() {
    return targets;
  }

  @Override
  public ProxySettings getProxySettings() {
    return proxySettings;
  }

  @Override
  public String getServerName() {
    return "update server";
  }

  @Override
  public Transport getTransport() {
    return new Transport(appInfo.getPassword());
  }

  /** The loader uses no handshake options. */
  @Override
  public int getOptions() {
    return 0;
  }
}
