package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host of a SocketTarget: the configured name and, once resolved, its address.
 */
public final class TargetHost {

  private final String name;
  private InetAddress address;

  public TargetHost(String name) {
    this(name, null);
  }

  private TargetHost(String name, InetAddress address) {
    this.name = name;
    this.address = address;
  }

  public String getName() {
    return name;
  }

  /** The address to connect to: the resolved address, else the name. */
  public String getHostName() {
    return address != null ? address.getHostAddress() : name;
  }

  /** Looks the name up; a name that can't be resolved stays unresolved. */
  public void resolve() {
    try {
      address = InetAddress.getByName(name);
    } catch (UnknownHostException e) {
      address = null;
    }
  }

  /** The resolved host. */
  public TargetHost getAddress() throws UnknownHostException {
    if (address == null) {
      throw new UnknownHostException(name);
    }
    return new TargetHost(name, address);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TargetHost && getHostName().equals(((TargetHost) o).getHostName());
  }

  @Override
  public int hashCode() {
    return getHostName().hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
