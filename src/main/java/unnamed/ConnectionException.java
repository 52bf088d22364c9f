package unnamed;

/**
 * A failed connect or a broken connection. While it has not expired, ConnectionManager reports it
 * instead of connecting again.
 */
public class ConnectionException extends ConnectionError {

  /** How long a failure blocks new connects, in ms. */
  static final long BLOCKING_TIME = 10 * 1000;

  private final long createdAt = Clock.currentTimeMillis();

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConnectionException(Throwable cause) {
    super(String.valueOf(cause), cause);
  }

  public final boolean isExpired() {
    return Clock.currentTimeMillis() - createdAt > BLOCKING_TIME;
  }
}
