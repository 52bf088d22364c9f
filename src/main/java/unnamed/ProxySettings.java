/*
 * Holds proxy settings read from application properties and can write them back. A null or Android
 * application info gives a "never" setting with no other values. withProxyAddress() copies the
 * settings with a new host and port, and equals() compares useProxy, host and port.
 */
package unnamed;

import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.IApplicationInfo;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Proxy settings. Immutable.
 */
public final class ProxySettings implements Cloneable {

  private String useProxy;
  private String host;
  private int port;
  private String user;
  private String password;
  private IApplicationInfo appInfo;

  public ProxySettings(IApplicationInfo appInfo) {
    if (appInfo == null || "Android".equals(appInfo.getCompilationName())) {
      this.useProxy = "never";
    } else {
      this.appInfo = appInfo;
      useProxy = this.appInfo.getProperty("http.useProxy");
      host = this.appInfo.getProperty("http.proxyHost");
      user = this.appInfo.getProperty("http.proxyUser");
      password = this.appInfo.getProperty("http.proxyPassword");
      String s;
      if ((s = this.appInfo.getProperty("http.proxyPort")) != null) {
        try {
          // A port that does not parse is ignored and leaves port at 0.
          port = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
      }
    }
  }

  public final boolean isUseProxy() {
    // Only the exact value "true" makes the proxy be tried first.
    return "true".equals(useProxy);
  }

  public final boolean isProxyAllowed() {
    // Any value other than "never", including an unset null, allows searching for a system proxy.
    return !"never".equals(useProxy);
  }

  public final String getHost() {
    return host;
  }

  public final int getPort() {
    return port;
  }

  public final String getUser() {
    return user;
  }

  public final String getPassword() {
    return password;
  }

  public final boolean isWindowsXpOrVista() {
    // appInfo is set only on the non-Android path, so this and save() need settings built from
    // such an appInfo.
    ESystem system = appInfo.getSystem();
    return (system == ESystem.XP || system == ESystem.VISTA);
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((useProxy == null) ? 0 : useProxy.hashCode());
    // Port is left out of the hash, which still agrees with equals() because equal settings also
    // have equal host and useProxy.
    return prime * result + (host == null ? 0 : host.hashCode());
  }

  @Override
  public final boolean equals(Object _o) {
    ProxySettings o = (ProxySettings) _o;
    return equalsNullSafe(useProxy, o.useProxy) && equalsNullSafe(o.host, host) && o.port == port;
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    if (a == b)
      return true;
    if (a == null || b == null)
      return false;
    return a.equals(b);
  }


  /**
   * Store the proxy settings.
   */
  public final void save() throws IOException {
    appInfo.saveProperty("http.useProxy", useProxy);
    // The other values are written only when the proxy is in use, and each only when set; port 0
    // counts as unset.
    if (isUseProxy()) {
      if (host != null)
        appInfo.saveProperty("http.proxyHost", host);
      if (port != 0)
        appInfo.saveProperty("http.proxyPort", Integer.toString(port));
      if (user != null)
        appInfo.saveProperty("http.proxyUser", user);
      if (password != null)
        appInfo.saveProperty("http.proxyPassword", password);
    }
  }

  public final ProxySettings withProxyAddress(InetSocketAddress address) {
    try {
      // The shallow copy keeps useProxy, user, password and appInfo and replaces only host and
      // port.
      ProxySettings clone = (ProxySettings) super.clone();
      clone.host = address.getHostName();
      clone.port = address.getPort();
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }


}
