package unnamed;

import java.io.IOException;

/**
 * A proxy that refuses the connection, for example for a wrong user.
 */
public class ProxyUnavailableException extends IOException {

  public ProxyUnavailableException(String message) {
    super(message);
  }
}
