package unnamed;

import java.io.IOException;

/**
 * An error that ends the jobs waiting on a connection.
 */
public class ConnectionError extends Exception {

  public ConnectionError(String message, Response response) {
    super(message, response);
  }

  protected ConnectionError(String message, Throwable cause) {
    super(message, cause);
  }

  public final IOException toException(String message) {
    return new IOException(message, this);
  }
}
