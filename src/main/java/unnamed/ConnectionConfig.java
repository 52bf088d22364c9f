package unnamed;

import org.slf4j.LoggerFactory;

/**
 * Where and how a session connects.
 */
public interface ConnectionConfig {

  SocketTarget[] getTargets();

  ProxySettings getProxySettings();

  String getServerName();

  Transport getTransport();

  /** The handshake's option bits. */
  int getOptions();

  static void logFailure() {
    LoggerFactory.getLogger(ConnectionConfig.class).warn("No connection to the server");
  }
}
