/*
 * Keeps at most one Connection and opens it lazily in acquireConnection(). It tries a configured
 * proxy first, then a direct connection, then proxies found on the system. Each failure is stored
 * as a sticky error that blocks reconnects and is handed back to callers until the error reports
 * itself expired. ensureConnected() and keepAlive() service the open connection, and only
 * ensureConnected() and a new connection refresh lastUsedAt, so disposeIfIdle() closes a
 * connection after 30 s without such use.
 */
package unnamed;

import com.github.markusbernhardt.proxy.ProxySearch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;

public class ConnectionManager implements ConnectionProvider {

  private static final Logger log = LoggerFactory.getLogger(ConnectionManager.class);

  private final ConnectionConfig serverInfo;
  private Connection connection;
  private long lastUsedAt;
  private long lastCreatedAt;
  private ConnectionException lastError;
  private SocketAddress boundAddress;

  public ConnectionManager(ConnectionConfig serverInfo) {
    this.serverInfo = serverInfo;
  }

  @Override
  public final Connection acquireConnection(PacketWriter writer, PacketReader reader) throws ConnectionException {
    if (connection == null) {
      // Cleared first so that a failed connect leaves no stale address behind.
      boundAddress = null;
      connection = connect(writer, reader);
      lastUsedAt = Clock.nanoTime();
      boundAddress = connection.getRemoteAddress();
    }
    return connection;
  }

  private Connection connect(PacketWriter writer, PacketReader reader) throws ConnectionException {
    ConnectionException error;
    // An unexpired earlier failure is rethrown without any new connect attempt.
    if ((error = getError()) != null) {
      throw error;
    }

    try {
      lastCreatedAt = Clock.nanoTime();
      ProxySettings proxy = serverInfo.getProxySettings();
      try {
        // A "true" setting tries the proxy first and falls back to a direct connection if the
        // proxy fails.
        if (proxy != null && proxy.isUseProxy()) {
          try {
            return new ProxiedConnection(reader, writer, proxy, serverInfo);
          } catch (IOException e) {
            return new Connection(reader, writer, serverInfo);
          }
        }

        return new Connection(reader, writer, serverInfo);
      } catch (IOException e) {
        IOException e2 = e;
        // When the direct attempt fails and the proxy is anything but "never", proxies found on
        // the system are tried. Only a ProxyUnavailableException replaces the direct failure as
        // the reported cause.
        if (proxy != null && proxy.isProxyAllowed()) {
          try {
            return connectViaProxy(reader, writer, proxy);
          } catch (ProxyUnavailableException e1) {
            e2 = e1;
          } catch(IOException e1) {
            
          }
        }
        ConnectionConfig.logFailure();
        throw setError(new ConnectionException("Could not connect to " + serverInfo.getServerName() + " at " +
          AddressFormatter.format(serverInfo.getTargets()), e2));
      }
    } catch (UnresolvedAddressException e) {
      throw setError(new ConnectionException(e));
    } catch (ConnectionAbortedException e) {
      error = setError(new ConnectionException(e));
      ConnectionConfig.logFailure();
      throw error;
    }
  }

  private Connection connectViaProxy(PacketReader reader, PacketWriter writer, ProxySettings setting)
    throws IOException, ConnectionException {
    ProxySelector selector = createProxySelector(setting.isWindowsXpOrVista());
    IOException error = new IOException("no proxy found");
    if (selector != null) {
      try {
        // Proxies are looked up for an https URI built from the first target's host name.
        List<Proxy> proxies = selector.select(new URI("https://" + serverInfo.getTargets()[0].host.getName()));
        for (Proxy proxy : proxies) {
          log.debug("found proxy setting: {}", proxy);
          // NO_PROXY and proxies without a socket address cannot be used for a ProxiedConnection.
          if (!proxy.equals(Proxy.NO_PROXY) && proxy.address() instanceof InetSocketAddress) {
            ProxySettings proxySetting = setting.withProxyAddress((InetSocketAddress) proxy.address());
            // A candidate equal to the current settings (same useProxy, host and port) was already
            // tried in connect(), so it is skipped.
            if (!setting.equals(proxySetting)) {
              try {
                Connection connection = new ProxiedConnection(reader, writer, proxySetting, serverInfo);
                try {
                  // Saves the proxy that worked for later runs; a failed save only logs a warning
                  // and the connection is still returned.
                  proxySetting.save();
                } catch (IOException e) {
                  log.warn("Could not save settings");
                }
                return connection;
              } catch (IOException e) {
                // Once a ProxyUnavailableException has been recorded, later failures do not
                // overwrite it.
                if (!(error instanceof ProxyUnavailableException)) {
                  error = e;
                }
                log.info("Error trying internet proxy");
              }
            }
          }
        }
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    }
    // Thrown when there is no selector, no usable proxy, or when every candidate failed.
    throw error;
  }

  private static ProxySelector createProxySelector(boolean windowsXpOrVista) throws ConnectionException {
    try {
      ProxySearch finder = new ProxySearch();
      finder.addStrategy(ProxySearch.Strategy.JAVA);
      finder.addStrategy(ProxySearch.Strategy.FIREFOX);
      if (windowsXpOrVista) {
        // Internet Explorer settings are searched only on XP or Vista.
        finder.addStrategy(ProxySearch.Strategy.IE);
      }
      finder.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
      finder.addStrategy(ProxySearch.Strategy.ENV_VAR);
      return finder.getProxySelector();
    } catch (NullPointerException e) {
      throw new ConnectionException("Error in proxy library", e);
    } catch (IllegalArgumentException e) {
      throw new ConnectionException("Could not parse proxy settings", e);
    } catch (StringIndexOutOfBoundsException e) {
      throw new ConnectionException("Could not parse proxy settings", e);
    }
  }

  private synchronized ConnectionException setError(ConnectionException exception) {
    lastError = exception;
    return lastError;
  }

  public final synchronized ConnectionException getError() {
    // Clears an expired error so that the next connect attempt is allowed.
    if (lastError != null && lastError.isExpired()) {
      lastError = null;
    }
    return lastError;
  }


  public final SocketAddress getBoundAddress() {
    return boundAddress;
  }

  public final boolean isConnected() {
    if (connection != null) {
      return connection.isChannelConnected();
    }
    return false;
  }

  public final void keepAlive() throws ConnectionException {
    if (isConnected()) {
        try {
          // Does not update lastUsedAt, so keep-alive servicing alone does not stop
          // disposeIfIdle() from closing the connection.
          connection.service();
        } catch (IOException e) {
          throw setError(new ConnectionException("Last connected to: " + boundAddress, e));
        }
    }
  }

  /**
   * @throws ConnectionException if a error has occurred before
   * @throws InterruptedException if interrupted while servicing the connection
   */
  public final void ensureConnected(ConnectionOpener opener, PacketWriter writer, PacketReader reader)
    throws ConnectionException, InterruptedException {
    ConnectionException e;
    if ((e = getError()) != null) {
      throw e;
    }

    if (isConnected()) {
      try {
        connection.service();
        lastUsedAt = Clock.nanoTime();
      } catch (InterruptedIOException e1) {
        // Interrupts are reported as InterruptedException and, unlike other IO failures, are not
        // stored as the sticky error.
        throw (InterruptedException) new InterruptedException().initCause(e1);
      } catch (ClosedByInterruptException e1) {
        throw (InterruptedException) new InterruptedException().initCause(e1);
      } catch (IOException e1) {
        throw setError(new ConnectionException("Last connected to: " + boundAddress, e1));
      }
    } else {
      // With no live connection, opening is left to the opener, which gets this manager along with
      // the writer and reader.
      opener.open(this, writer, reader);
    }
  }


  /**
   * 30 * 1000 * 1000000L = 30,000,000,000 ns. This is beyond int range, so the long literal makes
   * the last product long.
   */
  private static final long IDLE_CONNECTION_TIMEOUT = 30 * 1000 * 1000000L; // 30s

  public final void disposeIfIdle() {
    // lastUsedAt is set when a connection opens, and advances when ensureConnected() services it
    // successfully.
    if (Clock.nanoTime() - lastUsedAt > IDLE_CONNECTION_TIMEOUT) {
      disconnect();
    }
  }

  public final void disconnect() {
    if (connection != null) {
      connection.close();
      // Cleared so that the next acquireConnection() builds a new Connection.
      connection = null;
    }
  }

  /**
   * Creates a connection handle if the connection has not been claimed yet, else returns null.
   */
  public final ConnectionHandle openContext(ConnectionRequest request) {
    // Requires an existing connection; only the first call per connection gets a handle, later
    // calls get null.
    if (connection.tryClaim()) {
      Transport transport = serverInfo.getTransport();
      return new ConnectionHandle(transport, request, serverInfo.getOptions());
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    Connection activeConnection = connection;
    return (activeConnection == null ? "not bound" : activeConnection.toString()) + ", " + lastError +
      ", last channel creation: " + (Clock.nanoTime() - lastCreatedAt) / 1000000;
  }
}
