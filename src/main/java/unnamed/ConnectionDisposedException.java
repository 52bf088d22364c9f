package unnamed;

/**
 * The session has been disposed; the cause is the reason.
 */
public class ConnectionDisposedException extends Exception {

  public ConnectionDisposedException(Throwable cause) {
    super(cause);
  }
}
